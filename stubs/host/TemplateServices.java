// The stand-in host's replacement for the base module's TemplateService.extractMuldiJson (no host
// API name), registered in host.BizServices under bdtaxr/TemplateService. extractMuldiJson(json,
// _, _, pageId, params) gives the preview page of a spread document: smallest honest behaviour, one
// HTML table per sheet (SpreadUtils.getSheets) holding each cell's text, a token "${shown|key}" shown
// as its shown text, merged cells spanning; styles, formulas and the other arguments are not used.
package host;

import java.util.List;

import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

final class TemplateServices {
    private TemplateServices() {
    }

    static void register() {
        BizServices.register("bdtaxr", "TemplateService", "extractMuldiJson", args -> html((String) args[0], (String) args[3]));
    }

    static String html(String json, String pageId) {
        StringBuilder html = new StringBuilder("<div id=\"" + pageId + "\">");
        for (Sheet sheet : SpreadUtils.getSheets(json, null)) {
            html.append("<table title=\"").append(escape(sheet.getName())).append("\">");
            for (List<Cell> row : sheet.getRowList()) {
                html.append("<tr>");
                for (Cell cell : row) {
                    String text = cell.getText() == null ? "" : cell.getText();
                    if (text.startsWith("${") && text.endsWith("}")) {
                        text = text.substring(2, text.length() - 1);
                        text = text.contains("|") ? text.substring(0, text.lastIndexOf('|')) : text;
                    }
                    html.append("<td rowspan=\"").append(cell.getRowCount()).append("\" colspan=\"").append(cell.getColCount())
                            .append("\">").append(escape(text)).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.append("</div>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
