/*
 * Tests the tax-article forms: the edit form, the list, batch edit, the zip download, the
 * read-only view and the quick look. host() only loads articles.json. Each test opens its own
 * forms, and several chain forms on one host, so host.view() is read right after the step that
 * opens the form under test. Articles 800 and 801 from the data are the shared fixtures, and
 * results are read back with BusinessDataServiceHelper or from TempFiles.
 */
package kd.taxc.tpo.formplugin.tctf.article;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

import host.Main;
import host.TempFiles;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Jobs 7-8 to 7-13: articles written, listed, batch edited, downloaded, viewed and previewed. */
class ArticlePluginTest {

    private static HostRun host() {
        return new HostRun().data("articles.json");
    }

    @Test
    void anArticleTakesTagsOfItsFieldTypesAndItsText() {
        HostRun host = host().run("open tpo_tax_article", "set billno A003", "f7 filetypes 11 13");
        // The lookups refuse ids outside their allowed list: 12 and 10 for filetypes and 11 for
        // organ. host.fails returns the failure message for the check.
        assertTrue(host.fails("f7 filetypes 12").contains("not in the look-up list"));
        assertTrue(host.fails("f7 filetypes 10").contains("not in the look-up list"));
        assertTrue(host.fails("f7 organ 11").contains("not in the look-up list"));
        // The rich text is saved into largetext_tag, which is then read back from the store.
        host.run("type text <p>正文</p>", "op save");
        Object id = host.view().getModel().getDataEntity().getPkValue();
        assertEquals("<p>正文</p>", BusinessDataServiceHelper.loadSingle(id, "tpo_tax_article").getString("largetext_tag"));
        host.run("op quicklook");
        // The cast to Object selects String.valueOf(Object), so a missing id param compares as
        // "null" instead of going to the char[] overload.
        assertEquals(id.toString(), String.valueOf((Object) host.view().getFormShowParameter().getCustomParam("id")));
        // Two closes leave the quick look and then the article form; reopening by pk must show the
        // saved text in the editor.
        host.run("close", "close", "open tpo_tax_article pk=" + id);
        assertEquals("<p>正文</p>", ((RichTextEditor) host.view().getControl("text")).getText());
    }

    @Test
    void theListSearchesAndOpensAuditedArticlesInTheView() {
        HostRun host = host().run("open tpo_tax_article_list searchContent=增值税");
        // The search content 增值税 matches only 800; running a search from the filter container
        // returns both articles.
        assertEquals("[800]", ids(host));
        host.run("search filtercontainerap");
        assertEquals("[800, 801]", ids(host));
        // billstatus=C limits the list to 800, and the output lists the organ filter's choices.
        host.run("open tpo_tax_article_list billstatus=C");
        assertEquals("[800]", ids(host));
        assertTrue(host.output().contains("filter column organ.fbasedataid.name offers: [财政部, 税务总局]"));
        host.run("search filtercontainerap", "link billno 0");
        assertEquals("tpo_tax_article_view", host.view().getMeta().formId);
        // Row 0 (the audited 800) opens in the read-only view, while row 1 opens in the edit form.
        host.run("close", "link billno 1");
        assertEquals("tpo_tax_article", host.view().getMeta().formId);
    }

    @Test
    void batchEditAddsOrReplacesTagsAndSetsFields() {
        HostRun host = host().run("open tpo_tax_article_list", "select 800 801", "op editbatch", "set type filetypes");
        // Choosing filetypes as the field shows the edit_type choice and hides the text box.
        assertEquals(Boolean.TRUE, host.view().getVisibleStates().get("edit_type"));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("text"));
        // In add mode, tags 11 and 13 go onto both articles. In all mode, the next run replaces
        // them with 13 alone, and type issuednum sets a plain text field.
        host.run("set edit_type add", "f7 tags 11 13", "op comfirm");
        assertEquals("[11, 13]", tags(800, "filetypes"));
        assertEquals("[11, 13]", tags(801, "filetypes"));
        host.run("op editbatch", "set type filetypes", "set edit_type all", "f7 tags 13", "op comfirm");
        assertEquals("[13]", tags(800, "filetypes"));
        host.run("op editbatch", "set type issuednum", "set text 财税〔2024〕1号", "op comfirm");
        assertEquals("财税〔2024〕1号", BusinessDataServiceHelper.loadSingle(801L, "tpo_tax_article").getString("issuednum"));
    }

    @Test
    void downloadZipsTheBodyAsDocAndTheAttachments() throws IOException {
        HostRun host = host().run("open tpo_tax_article pk=800", "upload attachmentpanel examples/articles.json", "op save",
                "open tpo_tax_article_list", "select 800", "op download");
        List<TempFiles.TempFile> files = TempFiles.all();
        TempFiles.TempFile zip = files.get(files.size() - 1);
        assertTrue(zip.getName().startsWith("数据_"));
        List<String> names = new ArrayList<>();
        byte[] doc = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBytes()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // The numeric leading folder is rewritten to N/ so the check does not depend on a
                // generated number.
                names.add(e.getName().replaceAll("^\\d+/", "N/"));
                if (e.getName().endsWith(".doc")) {
                    // The bytes are read inside the loop because ZipInputStream yields an entry's
                    // data only until the next getNextEntry call.
                    doc = IOUtils.toByteArray(in);
                }
            }
        }
        assertTrue(names.contains("N/A001.doc"), names.toString());
        // Attachments go under a folder named after the billno, separate from the numbered folder
        // holding the body document.
        assertTrue(names.contains("A001_附件/articles.json"), names.toString());
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(doc))) {
            // The .doc is an OLE2 container whose WordDocument stream holds the body as
            // GBK-encoded HTML wrapped in html tags.
            byte[] body = IOUtils.toByteArray(fs.createDocumentInputStream("WordDocument"));
            assertEquals("<html><p>x</p></html>", new String(body, Charset.forName("GBK")));
        }
    }

    @Test
    void atMostTwentyArticlesDownloadAtOnce() {
        StringBuilder rows = new StringBuilder();
        StringBuilder ids = new StringBuilder("select 800 801");
        for (int i = 0; i < 19; i++) {
            // Ids 850 to 868 are added to 800 and 801, giving 21 selected articles, one over the
            // limit of 20.
            rows.append(i == 0 ? "" : ",").append("{\"id\":").append(850 + i).append(",\"billno\":\"X").append(i).append("\"}");
            ids.append(' ').append(850 + i);
        }
        int before = TempFiles.all().size();
        HostRun host = host();
        // Main.data adds these rows on top of what host() already loaded.
        Main.data("{\"tpo_tax_article\":[" + rows + "]}");
        host.run("open tpo_tax_article_list", ids.toString(), "op download");
        assertEquals("最大同时下载量为20条数据。", host.messages("error").get(0));
        // The temp file count is unchanged, so no zip was written after the refusal.
        assertEquals(before, TempFiles.all().size());
    }

    @Test
    void theViewShowsTagsAsLabels() {
        FormView view = host().run("open tpo_tax_article_view id=800").view();
        // Organ names are joined by ";". The article's three tags fill knowledgelable1 to 3, so
        // slot 3 is visible and slot 4 is hidden.
        assertEquals("财政部;税务总局", view.getModel().getValue("organ"));
        assertEquals("2023-12-20", view.getModel().getValue("startdate"));
        assertEquals("增值税", view.getModel().getValue("knowledgelable1"));
        assertEquals("通知", view.getModel().getValue("knowledgelable2"));
        assertEquals("税收优惠", view.getModel().getValue("knowledgelable3"));
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("knowledgelable3"));
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("knowledgelable4"));
        assertEquals("<p>x</p>", ((RichTextEditor) view.getControl("text")).getText());
    }

    @Test
    void theQuickLookShowsWhatTheOpenerHandsIn() {
        FormView look = host().run("open tpo_tax_article pk=800", "upload attachmentpanel examples/articles.json",
                "open tpo_tax_article_look texttitle=预览 releasedate=2024-01-02 organIds=[21] totaltagIds=[11,99] editText=<p>y</p>").view();
        assertEquals("预览", look.getModel().getValue("titleshow"));
        DynamicObjectCollection tags = (DynamicObjectCollection) look.getModel().getValue("totaltags");
        assertEquals("通知", tags.get(0).getString("fbasedataid.name"));
        assertNull(tags.get(1).get("fbasedataid"));
        assertEquals("<p>y</p>", ((RichTextEditor) look.getControl("text")).getText());
        // The look stays open and unchanged, and it shows the attachment uploaded on the article
        // form opened before it.
        assertFalse(look.isClosed());
        assertEquals("articles.json", ((AttachmentPanel) look.getControl("attachmentpanel")).getAttachmentData().get(0).get("name"));
        assertFalse(look.getModel().getDataChanged());
    }

    private static String ids(HostRun host) {
        return host.runtime().listRows(host.view()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).toString();
    }

    private static String tags(long article, String field) {
        // Reads the multi-basedata field's rows and maps each one to the id of the record it
        // references.
        return BusinessDataServiceHelper.loadSingle(article, "tpo_tax_article").getDynamicObjectCollection(field).stream()
                .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()).toString();
    }
}
