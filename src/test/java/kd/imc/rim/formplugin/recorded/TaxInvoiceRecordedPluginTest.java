/*
 * Tests rim_tax_recorded, which lists recordable invoices and closes itself with that list. A
 * normal open is refused for lack of a licence, so openBehindLicence builds the view by hand and
 * calls each plug-in's registerListener and afterCreateNewData. It then returns "close" from the
 * current view and closes it. The two tests differ in the imc_config setting and the invoicetype
 * parameter, and they compare the rows shown.
 */
package kd.imc.rim.formplugin.recorded;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Runner;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;

class TaxInvoiceRecordedPluginTest {

    /** Opens rim_tax_recorded as the platform would once its licence check has passed; returns what the views showed. */
    private static String openBehindLicence(Runner runner, String params) {
        List<String> shown = new ArrayList<>();
        // Set before the view is built, so every line the views print is captured.
        FormView.setPrinter(shown::add);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_tax_recorded");
        parameter.setCustomParams(JSON.parseObject(params));
        FormView view = FormView.build(parameter, null);
        view.getPlugins().forEach(p -> p.registerListener(new EventObject(view)));
        view.getPlugins().forEach(p -> p.afterCreateNewData(new EventObject(view.getModel())));
        // The expected output shows this returning from the rim_invoice list, then both the list
        // and rim_tax_recorded closing.
        FormView.current().returnDataToParent("close");
        FormView.current().close();
        return String.join("\n", shown);
    }

    @Test
    void listsCheckedRecordableInvoicesOfTheTenantAndClosesWithTheList() {
        Runner runner = new Runner().base(Paths.get("src/test/resources/recorded"));
        String out = runner.run("data data.json\nopen rim_tax_recorded");
        assertTrue(out.endsWith("open refused rim_tax_recorded: 没有发票云收票的许可，请联系管理员。"), out);
        out = openBehindLicence(runner, "{}");
        // With no config and no type, six rows are shown, and the invoicetype column reads 0.
        assertTrue(out.contains("list rim_invoice (6 rows)\n  {\"id\":1001,"), out);
        assertTrue(out.contains("\"invoicetype\":0"), out);
        assertTrue(out.matches("(?s).*1002,.*1003,.*1004,.*1005,.*1011,.*returned: \"close\"\nclosed rim_invoice\nclosed rim_tax_recorded"), out);
    }

    @Test
    void listsOneTypeWithUncheckedWhenConfigured() {
        Runner runner = new Runner().base(Paths.get("src/test/resources/recorded"));
        runner.run("data data.json");
        // Loaded after data.json, so show_uncheck is added on top of the fixture config.
        Runner.load(JSON.parseObject("{\"imc_config\": [{\"config_group\": \"rim_config\", \"config_key\": \"show_uncheck\", \"config_value\": \"1\"}]}"));
        String out = openBehindLicence(runner, "{\"invoicetype\": \"26\"}");
        assertTrue(out.contains("list rim_invoice (5 rows)\n  {\"id\":1001,"), out);
        // With show_uncheck on and type 26, the set changes, and 1007 is listed.
        assertTrue(out.matches("(?s).*1004,.*1005,.*1007,.*closed rim_tax_recorded"), out);
    }
}
