package AlneLin;

import java.util.Vector;

/**
 * A Vector whose changes are also applied to the "entry" children
 * of an XML element.
 */
class DomNodeVector extends Vector implements Cloneable
{
   XmlElement nodeParent;

   /**
    * Create a new instance of a DomNodeVector for the given element.
    */
   DomNodeVector(XmlElement node)
   {
      nodeParent = node;
   }

   /**
    * Returns the index of the first "entry" child, or 0 if there is none.
    */
   private int findEntryIndex()
   {
      int index;
      int nodes = nodeParent.getChildCount();

      for (index = 0; index < nodes && !nodeParent.getChild(index).getName().equals("entry"); index++);

      // With no entry child, positions count from the first child. Children [title, link, entry]
      // give 2, so add(1, x) inserts at child 3.
      return index == nodes ? 0 : index;
   }

   @Override
   public void add(int i, Object o)
   {
      int entryIndex = findEntryIndex();

      // This assumes the entry children are contiguous and in the same order as the vector.
      nodeParent.insertChild(((FeedEntry) o).getElement(), entryIndex + i);

      super.add(i, o);
   }

   @Override
   public boolean add(Object o)
   {
      nodeParent.appendChild(((FeedEntry) o).getElement());
      return super.add(o);
   }

   /**
    * Adds the object without changing the element.
    */
   public void addRaw(Object obj)
   {
      // The element gains no child here, so later index-based add and remove calls are offset by
      // such items.
      super.add(obj);
   }

   @Override
   public void clear()
   {
      // Removes every entry child of the element, including ones never added through this vector.
      while (nodeParent.findChild("entry") != null)
      {
         nodeParent.removeChildNamed("entry");
      }

      super.clear();
   }

   @Override
   public boolean remove(Object obj)
   {
      nodeParent.removeChild(((FeedEntry) obj).getElement());
      return super.remove(obj);
   }

   @Override
   public Object remove(int index)
   {
      int entryIndex = findEntryIndex();

      nodeParent.removeChildAt(entryIndex + index);
      return super.remove(index);
   }

   @Override
   public Object set(int index, Object element)
   {
      // Going through the overridden remove and add keeps the element's children in step with the
      // vector.
      Object ret = remove(index);
      add(index, element);
      return ret;
   }
}
