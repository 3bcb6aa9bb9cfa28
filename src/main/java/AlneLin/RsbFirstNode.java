package AlneLin;

import java.util.Enumeration;

public class RsbFirstNode implements NodeHandler
{
	private XmlNode node;

	public RsbFirstNode(XmlNode node) throws ParseException
	{
		this.node = node;

		// The parent is validated before its handler is checked for placement.
		NodeValidator.validate(this.node.getParent());

		// rsb:first must be placed within rsb:call or rsb:enum.
		if (this.node.getParent().handler instanceof RsbCallNode
				|| this.node.getParent().handler instanceof RsbEnumNode)
		{
			// placement is valid
		}
		else
		{
			throw new ParseException("rsb:first",
					"rsb:first can only be within rsb:call or rsb:enum.", this.node);
		}

		// A null attribute map and an empty one are both accepted.
		if (node.attributes == null
				|| node.attributes.size() == 0)
		{
			// no attributes
		}
		else
		{
			throw new ParseException("rsb:first",
					"rsb:first should not have any attributes.", this.node);
		}
	}

	/**
	 * Writes this node and its children to the given writer.
	 * 
	 * @param target
	 *            the writer to write to
	 * @throws SearchException
	 *             Thrown when writing fails
	 */
	public void write(ResultWriter target) throws SearchException
	{
		target.begin();

		// The node's own text is written before its children; children without a handler are
		// skipped.
		target.write(node.value);

		for (Enumeration e = node.getChildren().elements(); e
				.hasMoreElements();)
		{
			NodeHandler childBehavior = (NodeHandler) ((XmlNode) e
					.nextElement()).handler;

			if (childBehavior != null)
			{
				childBehavior.write(target);
			}
		}
	}
}
