package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.Test;

class DefaultNetsuiteOperationTest {
    @Test
    void runsOperationsByName() throws Exception {
        NetsuiteStandIn service = NetsuiteStandIn.startServer(1800, null);
        try {
            RequestContext2 ctx = new RequestContext2(StandInSession.settings(service.getUrl()));
            List<ItemFields> rows = new ArrayList<>();
            ItemFields params = new ItemFields();
            params.setValue("operationname", "netsuiteGetServerTime");
            ctx.execute(new DefaultNetsuiteOperation(), params, rows::add);
            assertEquals(1, rows.size());
            assertEquals("true", rows.get(0).getValue("status_issuccess"));
            // Only the date-and-time shape is checked, because the server time differs between
            // runs.
            assertTrue(rows.get(0).getValue("servertime").matches("\\d{4}-\\d\\d-\\d\\dT.*"));

            rows.clear();
            params.setValue("operationname", "netsuiteGetRoles");
            ctx.execute(new DefaultNetsuiteOperation(), params, rows::add);
            assertEquals(2, rows.size());
            // Field names match without regard to case, so Role_InternalId and role_name both
            // resolve.
            assertEquals("3", rows.get(0).getValue("Role_InternalId"));
            assertEquals("Full Access", rows.get(1).getValue("role_name"));
            assertEquals("TSTDRV1", rows.get(1).getValue("account_internalid"));

            // An unknown name fails with InvalidCriteriaException instead of yielding no rows.
            params.setValue("operationname", "netsuiteNoSuchThing");
            assertThrows(InvalidCriteriaException.class, () -> ctx.execute(new DefaultNetsuiteOperation(), params, rows::add));
        } finally {
            service.stop();
        }
    }
}
