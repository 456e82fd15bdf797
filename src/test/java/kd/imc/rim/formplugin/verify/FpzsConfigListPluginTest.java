/*
 * Drives host.Runner through scripts on the examples/config data and checks the printed output
 * when rows of the rim_fpzs_config list are disabled and enabled, the FPYZS_DEFAULT scheme being
 * refused.
 */
package kd.imc.rim.formplugin.verify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import host.Runner;

class FpzsConfigListPluginTest {

    @Test
    void disablesAllButTheDefaultSchemeAndEnablesWithModifyDate() {
        String out = new Runner().base(Paths.get("examples/config")).run(String.join("\n",
                "data data.json", "open rim_fpzs_config", "operate disable",
                "select 101 102", "operate disable", "select 102 103", "operate enable", "dump rim_fpzs_config"));
        assertTrue(out.contains("> operate disable\ntip: 找不到选中的数据"), out);
        // Of rows 101 and 102, the default 101 is refused while 102 is still disabled, before the
        // list reloads.
        assertTrue(out.contains("error: 发票助手默认配置方案不允许禁用\nsuccess: 禁用成功\nlist rim_fpzs_config (3 rows)"), out);
        assertTrue(out.contains("{\"id\":102,\"schema_number\":\"SCHEME_A\",\"status\":\"0\"}"), out);
        assertTrue(out.contains("success: 启用成功"), out);
        // [^\n]* keeps the match on row 103's own line.
        assertTrue(out.matches("(?s).*\"id\":103,[^\\n]*\"status\":\"1\",\"modifydate\":\"[0-9-]+ [0-9:]+\".*"), out);
        assertTrue(out.matches("(?s).*dump.*\"id\":101,[^\\n]*\"status\":\"1\".*"), out);
    }

    @Test
    void disablingOnlyTheDefaultSchemeShowsNoSuccess() {
        String out = new Runner().base(Paths.get("examples/config")).run(String.join("\n",
                "data data.json", "open rim_fpzs_config", "select 101", "operate disable"));
        // Matching the end proves the error is followed directly by the reloaded list, with no
        // success line.
        assertTrue(out.endsWith("error: 发票助手默认配置方案不允许禁用\nlist rim_fpzs_config (3 rows)\n"
                + "  {\"id\":101,\"schema_number\":\"FPYZS_DEFAULT\",\"status\":\"1\"}\n"
                + "  {\"id\":102,\"schema_number\":\"SCHEME_A\",\"status\":\"1\"}\n"
                + "  {\"id\":103,\"schema_number\":\"SCHEME_B\",\"status\":\"0\"}"), out);
    }
}
