package AlneLin;

import java.util.Vector;

/**
 * Lists the roles of the connection's user: logs in with the passport (email, password, account,
 * role), reads the account's domains with that session, then logs out. One row per role:
 * Account_InternalId (the account), Account_Name ("": no answer carries it), Role_InternalId,
 * Role_Name, RestDomain, SystemDomain, WebServicesDomain.
 */
public class GetRolesRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        ItemFields params = ctx.createItemFields();
        StringUtils.copyInto(ctx.getInputs(), params, false);
        ItemFields session = run(new LoginRequest(), params).elementAt(0);
        params.setValue("cookies", session.getValue("cookies"));
        Vector<ItemFields> urls;
        try {
            urls = run(new GetDataCenterUrlsRequest(), params);
        } finally {
            run(new LogoutRequest(), params);
        }
        ItemFields domains = urls.isEmpty() ? ctx.createItemFields() : urls.elementAt(0);
        for (int i = 0; i < session.count("wsrolelist_wsrole_role_internalid"); i++) {
            ctx.setOutput("Account_InternalId", ctx.getInput("account"));
            ctx.setOutput("Account_Name", "");
            ctx.setOutput("Role_InternalId", session.getValueAt("wsrolelist_wsrole_role_internalid", i));
            ctx.setOutput("Role_Name", session.getValueAt("wsrolelist_wsrole_role_name", i));
            ctx.setOutput("RestDomain", domains.getValue("datacenterurls_restdomain"));
            ctx.setOutput("SystemDomain", domains.getValue("datacenterurls_systemdomain"));
            ctx.setOutput("WebServicesDomain", domains.getValue("datacenterurls_webservicesdomain"));
            ctx.pushOutput();
        }
    }
}
