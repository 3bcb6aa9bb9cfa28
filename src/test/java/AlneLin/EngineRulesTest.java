/*
 * Pins down how field items behave, how SOAP answer records are flattened into rows and which date
 * forms are accepted. Names are looked up case-insensitively and can carry several values. The
 * parser pushes one row per matched record into the context's callback, and dates parse from ISO,
 * slash and date-only forms.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The rules of items, rows of SOAP answers and dates that every operation rests on. */
class EngineRulesTest {
    @Test
    void itemFieldsAreOrderedCaseInsensitiveAndMultiValued() {
        ItemFields item = new ItemFields();
        // A trailing # adds a value under the name instead of replacing it, so record ends up with
        // two values.
        item.setValue("Record#", "a");
        item.setValue("record#", "b");
        item.setValue("netsuite:EntityId", "C001");
        assertEquals(2, item.count("RECORD"));
        // A #n suffix reads the nth value counting from 1, and getAt also counts from 1, while
        // getValueAt counts from 0 and returns null past the end.
        assertEquals("b", item.getValue("record#2"));
        assertEquals("a", item.getAt("record", 1));
        assertNull(item.getValueAt("record", 2));
        // A prefixed name such as netsuite:EntityId is also found by its bare local part.
        assertEquals("C001", item.getValue("entityid"));
        // Names come back lower-cased, once each, in the order first set; the pattern form filters
        // them case-insensitively.
        assertArrayEquals(new String[] {"record", "netsuite:entityid"}, item.getNames());
        assertArrayEquals(new String[] {"netsuite:entityid"}, item.getNames("NetSuite:*"));

        // Without #, setValue replaces all values with one.
        item.setValue("record", "c");
        assertEquals(1, item.count("record"));
        // Writing index 2 of a one-value name fills index 1 with an empty string, giving c, "", e.
        item.setValueAt("record", "e", 2);
        assertEquals("", item.getValueAt("record", 1));
        // Null at index 0 removes that value and shifts the rest down, so e moves to index 1.
        item.setValueAt("record", null, 0);
        assertEquals("e", item.getValueAt("record", 1));
        // Null without an index removes every value.
        item.setValue("record", null);
        assertEquals(0, item.count("record"));
    }

    @Test
    void pushedRowsPairRepeatedValuesByTheirRepeatedAncestor() throws SearchException {
        String xml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:c='urn:c' "
            + "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><soapenv:Body><getListResponse><readResponseList>"
            + "<readResponse><record internalId='7' xsi:type='c:Customer'><c:entityId>C7</c:entityId>"
            + "<c:customFieldList><c:customField scriptId='a'><c:value>1</c:value></c:customField>"
            + "<c:customField scriptId='b'/><c:customField scriptId='c'><c:value internalId='9'>3</c:value></c:customField>"
            + "</c:customFieldList><c:addressbookList><c:addressbook><c:city>X</c:city></c:addressbook></c:addressbookList>"
            + "</record></readResponse></readResponseList></getListResponse></soapenv:Body></soapenv:Envelope>";
        Vector<ItemFields> rows = new Vector<ItemFields>();
        // A child context over an empty root, whose row callback adds to rows.
        RequestContext2 ctx = new RequestContext2(new RequestContext2(new ItemFields()), null, rows::add);
        XmlRecordParser parser = new XmlRecordParser(ctx);
        Vector<String> aggregates = new Vector<String>();
        // Elements named here are kept as raw XML text instead of being flattened into fields.
        aggregates.add("AddressbookList");
        parser.setAggregateNames(aggregates);
        Vector<String> paths = new Vector<String>();
        paths.add("/envelope/body/getlistresponse/readresponselist/readresponse/record");
        parser.parse(xml, paths);

        assertEquals(1, rows.size());
        ItemFields row = rows.get(0);
        assertEquals("7", row.getValue("netsuite:record_internalid"));
        assertEquals("C7", row.getValue("entityid"));
        // Repeated customField elements give parallel multi-values by index; entry b has no value,
        // so an empty string at index 1 keeps value aligned with scriptid.
        assertEquals("c", row.getValueAt("customfieldlist_customfield_scriptid", 2));
        assertEquals("", row.getValueAt("customfieldlist_customfield_value", 1));
        assertEquals("3", row.getValueAt("customfieldlist_customfield_value", 2));
        // An attribute becomes a field named after its element's path plus the attribute name.
        assertEquals("9", row.getValueAt("customfieldlist_customfield_value_internalid", 2));
        assertTrue(row.getValue("addressbooklist").contains(">X</"));
        assertNull(row.getValue("addressbooklist_addressbook_city"));
        // The xsi:type attribute does not become a field.
        assertNull(row.getValue("record_type"));

        // Malformed XML fails with SearchException.
        assertThrows(SearchException.class, () -> parser.parse("<a>", paths));
    }

    @Test
    void datesParseTheFormsTheyArriveIn() throws SearchException {
        // The +02:00 offset is removed on conversion to UTC, and the fraction does not show in
        // this format.
        assertEquals("2013-03-05T10:00:00", DateValue.parse("2013-03-05T12:00:00.250+02:00").toUtc().format("yyyy-MM-dd'T'HH:mm:ss"));
        // The slash form is read month first, so 03/05/2013 is 5 March.
        assertEquals(DateValue.parse("2013-03-05 00:00:00").getTime(), DateValue.parse("03/05/2013").getTime());
        assertEquals(DateValue.parse("2013-03-05").getTime(), DateValue.parse("2013-03-05T00:00:00").getTime());
        DateValue filled = new DateValue();
        StringUtils.parseDate("2013-03-05T00:00:00Z", filled);
        // 1362441600000 ms after the epoch is midnight UTC on 5 March 2013, so the Z suffix is
        // read as UTC.
        assertEquals(1362441600000L, filled.getTime());
        assertThrows(SearchException.class, () -> StringUtils.parseDate("Gold", new DateValue()));
    }
}
