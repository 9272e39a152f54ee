// The stand-in host's form runtime (no host API name): opens forms by id from their metadata
// (FormMeta), instantiates their plugins and fires the host's events in the host's order, runs
// user actions (field edits, clicks, operations, hyperlinks, F7, tree nodes, tabs, uploads,
// confirms, closing) and records what the plugins show, for the start (Main) to print.
// A bill opened as new (ADDNEW) with a pk is a copy of that record: its data without ids, then
// afterCopyData instead of afterCreateNewData.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.SetFilterListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormRuntime {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.form.spread.", "kd.bos.list.",
        "kd.bos.ext.form.control.", "kd.bos.filter."};

    private final Map<String, FormView> views = new LinkedHashMap<>();
    /** The filter each list's filter panel applies (its columns' default values, then the user's search). */
    private final Map<FormView, List<QFilter>> panelFilters = new java.util.HashMap<>();
    private final List<String> log = new ArrayList<>();
    private FormView current;
    private Confirm pendingConfirm;

    /** A confirm waiting for its answer. */
    private static final class Confirm {
        final FormView view;
        final ConfirmCallBackListener callBack;
        final String customValue;
        /** The buttons shown (null: not said); set by confirm(..., options). */
        kd.bos.form.MessageBoxOptions options;

        Confirm(FormView view, ConfirmCallBackListener callBack, String customValue) {
            this.view = view;
            this.callBack = callBack;
            this.customValue = customValue;
        }
    }

    // ---- what the plugins show ----

    /** Everything recorded so far, in order. */
    public List<String> getLog() {
        return Collections.unmodifiableList(log);
    }

    /** The recorded lines of one kind ("error", "tip", "success", "message", "confirm", "open"...). */
    public List<String> messages(String kind) {
        List<String> found = new ArrayList<>();
        for (String line : log) {
            int colon = line.indexOf(": ");
            String head = colon < 0 ? line : line.substring(0, colon);
            if (head.endsWith(" " + kind)) {
                found.add(line.substring(colon + 2));
            }
        }
        return found;
    }

    public void record(FormView view, String text) {
        log.add((view == null ? "host" : view.getMeta().formId) + " " + text);
    }

    public void message(FormView view, String kind, String text) {
        log.add(view.getMeta().formId + " " + kind + ": " + text);
    }

    public void confirm(FormView view, String text, ConfirmCallBackListener callBack, String customValue) {
        pendingConfirm = new Confirm(view, callBack, customValue);
        message(view, "confirm", text);
    }

    /** A confirm with its buttons (answer(String) reads them). */
    public void confirm(FormView view, String text, ConfirmCallBackListener callBack, String customValue,
            kd.bos.form.MessageBoxOptions options) {
        confirm(view, text, callBack, customValue);
        pendingConfirm.options = options;
    }

    public void operationResult(FormView view, OperationResult result) {
        if (result.isSuccess()) {
            message(view, "success", result.getMessage() == null ? "操作成功" : result.getMessage());
        } else {
            for (OperationResult.ErrorInfo error : result.getAllErrorInfo()) {
                message(view, "error", error.getMessage());
            }
        }
    }

    public void url(FormView view, String kind, String url) {
        TempFiles.TempFile file = TempFiles.get(url);
        message(view, kind, file == null ? url : url + " (" + file.getName() + ", " + file.getBytes().length + " bytes)");
    }

    // ---- pages ----

    /** The form the user acts on: the last one opened and not closed. */
    public FormView current() {
        return current;
    }

    /** The user turns to another open form (one embedded in the page, say): it becomes current. */
    public void setCurrent(FormView view) {
        current = view;
    }

    /** The open forms, in the order they were opened. */
    public List<FormView> openViews() {
        return new ArrayList<>(views.values());
    }

    public FormView view(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Opens a form by id as the user would, with custom params and, for a bill, the pk to load. */
    public FormView open(String formId, Map<String, Object> params, Object pk) {
        FormShowParameter p;
        FormMeta meta = FormMeta.of(formId);
        if (meta.isList()) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.entity());
            p = lp;
        } else {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(pk);
            bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            p = bp;
        }
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        String parentForm = meta.json.getString("parent");
        return open(p, current != null && current.getMeta().formId.equals(parentForm) ? current : null);
    }

    /** Opens a form from its show parameter (a plugin's showForm, or the user). */
    public FormView open(FormShowParameter p, FormView parent) {
        FormMeta meta = metaOf(p);
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null && p.getParentPageId() == null) {
            p.setParentPageId(parent.getPageId());
        }
        // custom params pass through JSON, as a real host's do
        if (p.getCustomParams() != null && !p.getCustomParams().isEmpty()) {
            Map<String, Object> params = JSONObject.parseObject(JSONObject.toJSONString(p.getCustomParams()));
            p.setCustomParams(params);
        }
        FormView view = meta.isList() ? new ListView() : new FormView();
        view.attach(this, meta, p, parent);
        views.put(p.getPageId(), view);
        record(view, "open: " + meta.formId + (p instanceof ListShowParameter ? " list of " + ((ListShowParameter) p).getBillFormId() : "")
                + (p.getOpenStyle().getShowType() == null ? "" : " " + p.getOpenStyle().getShowType())
                + (p.getCustomParams() == null || p.getCustomParams().isEmpty() ? "" : " " + JSONObject.toJSONString(p.getCustomParams()))
                + (parent == null ? "" : " from " + parent.getMeta().formId));
        String entity = meta.entity();
        DynamicObject data = newData(meta);
        if (presetParent != null && data.getDynamicObjectType().getProperties().get("parent") != null) {
            data.set("parent", presetParent); // a new record under the focused tree node starts with it as parent
        }
        view.setModel(new FormModel(view, data));
        for (String name : meta.plugins()) {
            AbstractFormPlugin plugin = instantiate(name);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        FormView previous = current;
        current = view;
        try {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.initialize();
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.registerListener(view.event());
            }
            PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view, p);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.preOpenForm(preOpen);
            }
            if (meta.isList()) {
                initList(view);
                if ("treelist".equals(meta.kind())) {
                    for (AbstractFormPlugin plugin : view.getPlugins()) {
                        if (plugin instanceof AbstractTreeListPlugin) {
                            TreeListModel treeModel = new TreeListModel();
                            ((AbstractTreeListPlugin) plugin).setTreeModel(treeModel);
                            ((AbstractTreeListPlugin) plugin).initializeTree(view.event());
                            ((AbstractTreeListPlugin) plugin).initTreeToolbar(view.event());
                            if (meta.json.containsKey("tree")) { // a built tree gets its filter once, before it is built
                                ((AbstractTreeListPlugin) plugin).buildTreeListFilter(new BuildTreeListFilterEvent(treeModel));
                            }
                            buildTree(view, treeModel);
                        }
                    }
                }
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    plugin.afterCreateNewData(view.event());
                }
            } else {
                Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
                if (pk != null && entity != null && p.getStatus() != OperationStatus.ADDNEW) {
                    DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, entity);
                    if (loaded == null) {
                        throw new IllegalArgumentException("no " + entity + " with id " + pk);
                    }
                    view.getModel().setData(loaded);
                    for (Map.Entry<String, String> c : meta.controls().entrySet()) {
                        if (c.getValue().endsWith("AttachmentPanel")) {
                            // the bill's kept attachments show in their panels
                            AttachmentPanel panel = view.getControl(c.getKey());
                            panel.bindData(kd.bos.servicehelper.AttachmentServiceHelper.getAttachments(entity, pk, c.getKey()));
                        }
                    }
                    for (AbstractFormPlugin plugin : view.getPlugins()) {
                        plugin.afterLoadData(view.event());
                    }
                } else if (pk != null && entity != null) {
                    // a new bill with a pk: a copy of that record (without ids), then afterCopyData
                    DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, entity);
                    if (source == null) {
                        throw new IllegalArgumentException("no " + entity + " with id " + pk);
                    }
                    view.getModel().setData(withoutIds(source));
                    for (AbstractFormPlugin plugin : view.getPlugins()) {
                        plugin.afterCopyData(view.event());
                    }
                } else {
                    for (AbstractFormPlugin plugin : view.getPlugins()) {
                        plugin.afterCreateNewData(view.event());
                    }
                }
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforeBindData(view.event());
            }
            if (meta.isList()) {
                refreshList(view);
            }
            for (Map.Entry<String, String> l : meta.lists().entrySet()) {
                refreshList(view, view.getControl(l.getKey()), l.getValue());
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterBindData(view.event());
            }
        } catch (RuntimeException e) {
            if (view.isClosed()) {
                current = previous;
            }
            throw e;
        }
        if (view.isClosed()) {
            current = previous;
        }
        return view;
    }

    private FormMeta metaOf(FormShowParameter p) {
        String formId = p.getFormId();
        if (p instanceof ListShowParameter) {
            String bill = ((ListShowParameter) p).getBillFormId();
            if (formId == null || FormMeta.LIST.equals(formId) || FormMeta.LIST_F7.equals(formId) || !FormMeta.exists(formId)) {
                // the generic list of a bill: the bill's list plugins and controls
                FormMeta billMeta = FormMeta.of(bill);
                JSONObject json = new JSONObject(true);
                json.put("kind", billMeta.json.containsKey("listKind") ? billMeta.json.getString("listKind") : "list");
                json.put("entity", bill);
                json.put("plugins", billMeta.strings("listPlugins"));
                JSONObject controls = new JSONObject(true);
                controls.put("billlistap", "BillList");
                if (billMeta.json.getJSONObject("listControls") != null) {
                    controls.putAll(billMeta.json.getJSONObject("listControls"));
                }
                json.put("controls", controls);
                if (billMeta.json.containsKey("listItems")) {
                    json.put("items", billMeta.json.get("listItems"));
                }
                if (formId == null) {
                    p.setFormId(FormMeta.LIST);
                }
                return FormMeta.synthetic(p.getFormId(), json);
            }
        }
        if (formId == null) {
            throw new IllegalArgumentException("showForm without a form id");
        }
        return FormMeta.of(formId);
    }

    private static DynamicObject newData(FormMeta meta) {
        String entity = meta.entity();
        if (entity != null) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            if (!meta.isList()) {
                Store.giveIds(bill); // a new bill has its key at once; saving it inserts it
            }
            return bill;
        }
        JSONObject fields = meta.json.getJSONObject("fields");
        DynamicObjectType type = fields == null ? new DynamicObjectType(meta.formId)
                : EntityMeta.formType(meta.formId, fields);
        DynamicObject data = new DynamicObject(type);
        JSONObject newRows = meta.json.getJSONObject("newRows");
        for (String entry : newRows == null ? Collections.<String>emptySet() : newRows.keySet()) {
            for (int i = 0; i < newRows.getIntValue(entry); i++) {
                Store.giveIds(data.getDynamicObjectCollection(entry).addNew());
            }
        }
        return data;
    }

    /** The object with its id and its entry rows' ids cleared (a copy saves as new rows). */
    private static DynamicObject withoutIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    withoutIds(row);
                }
            }
        }
        return obj;
    }

    private static AbstractFormPlugin instantiate(String name) {
        try {
            return (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + name, e);
        }
    }

    /** Creates a control of the view: from the form's metadata, or from the entity's field of that name. */
    public Control createControl(FormView view, String key) {
        String className = view.getMeta().controls().get(key);
        Control control = null;
        if (className != null) {
            control = newControl(className, key);
        } else if (view.getModel() != null) {
            IDataEntityProperty p = findProperty(view.getModel().getDataEntity().getDynamicObjectType(), key);
            if (p instanceof MulBasedataProp) {
                control = new MulBasedataEdit(key);
            } else if (p instanceof DynamicCollectionProperty) {
                control = new EntryGrid(key);
            } else if (p instanceof BasedataProp) {
                control = new BasedataEdit(key);
            } else if (p instanceof ComboProp) {
                control = new ComboEdit(key);
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getPropertyType() == java.util.Date.class) {
                control = new DateEdit(key);
            } else if (p != null) {
                control = new TextEdit(key);
            }
        }
        if (control != null) {
            control.setView(view);
        }
        IDataEntityProperty entry = control instanceof EntryGrid ? findProperty(view.getModel().getDataEntity().getDynamicObjectType(), key) : null;
        for (IDataEntityProperty field : entry instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) entry).getItemType().getProperties() : Collections.<IDataEntityProperty>emptyList()) {
            if (!"id".equals(field.getName()) && view.getControl(field.getName()) instanceof FieldEdit) {
                ((EntryGrid) control).addFieldEdit(view.getControl(field.getName())); // a grid's column editors: its entry's fields
            }
        }
        JSONObject tabs = view.getMeta().json.getJSONObject("tabs");
        if (control instanceof Tab && tabs != null && tabs.containsKey(key)) {
            ((Tab) control).activeTab(tabs.getJSONArray(key).getString(0)); // a tab shows its first page
        }
        return control;
    }

    private static Control newControl(String className, String key) {
        List<String> candidates = new ArrayList<>();
        if (className.contains(".")) {
            candidates.add(className);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                candidates.add(pkg + className);
            }
        }
        for (String name : candidates) {
            try {
                Class<?> c = Class.forName(name);
                return (Control) c.getConstructor(String.class).newInstance(key);
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + name, e);
            }
        }
        return new Control(key);
    }

    static IDataEntityProperty findProperty(DynamicObjectType type, String key) {
        IDataEntityProperty p = type.getProperties().get(key);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof DynamicCollectionProperty && !(e instanceof MulBasedataProp)) {
                IDataEntityProperty inner = findProperty(((DynamicCollectionProperty) e).getItemType(), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    // ---- lists ----

    private static BillList billList(FormView view) {
        BillList first = null;
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("BillList")) {
                BillList list = view.getControl(c.getKey());
                if (first == null) {
                    first = list;
                }
                if (!Boolean.FALSE.equals(view.getVisibleStates().get(c.getKey()))) {
                    return list;
                }
            }
        }
        return first;
    }

    /**
     * A list's columns and filter panel, from the form's "listColumns" (field keys) and
     * "filterColumns" ({"common": [field...], "fast": [field...]}): beforeCreateListColumns, then
     * the filter panel's init (its listeners, then the list plugins); what results is recorded.
     */
    private void initList(FormView view) {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : view.getMeta().strings("listColumns")) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(key);
            columns.add(column);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(view, columns);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columnArgs);
            }
        }
        if (!columns.isEmpty()) {
            List<String> shown = new ArrayList<>();
            for (IListColumn c : columnArgs.getListColumns()) {
                shown.add(c.getListFieldKey() + (c.getCaption() == null ? "" : "(" + c.getCaption().getLocaleValue() + ")")
                        + (c.getVisible() == 0 ? " hidden" : "")
                        + (c instanceof ListColumn && ((ListColumn) c).getCtlTips() != null
                            ? " tips " + ((ListColumn) c).getCtlTips().getContent().getLocaleValue() : ""));
            }
            record(view, "columns: " + shown);
        }
        JSONObject filterColumns = view.getMeta().json.getJSONObject("filterColumns");
        if (filterColumns == null) {
            return;
        }
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> fast = new ArrayList<>();
        for (Object f : filterColumns.getJSONArray("common") == null ? new ArrayList<>() : filterColumns.getJSONArray("common")) {
            common.add(new FilterColumn(String.valueOf(f)));
        }
        for (Object f : filterColumns.getJSONArray("fast") == null ? new ArrayList<>() : filterColumns.getJSONArray("fast")) {
            fast.add(new FilterColumn(String.valueOf(f)));
        }
        Object source = view;
        FilterContainerInitEvent event = null;
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("FilterContainer")) {
                FilterContainer container = view.getControl(c.getKey());
                event = new FilterContainerInitEvent(container, common, fast);
                for (FilterContainerInitListener listener : new ArrayList<>(container.hostInitListeners())) {
                    listener.filterContainerInit(event);
                }
            }
        }
        if (event == null) {
            event = new FilterContainerInitEvent(source, common, fast);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        List<QFilter> defaults = new ArrayList<>();
        for (FilterColumn c : event.getCommonFilterColumns()) {
            if (c.getDefaultValue() != null) {
                defaults.add(new QFilter(c.getFieldName(), "=", c.getDefaultValue()));
            }
        }
        panelFilters.put(view, defaults);
        List<String> shown = new ArrayList<>();
        for (FilterColumn c : event.getCommonFilterColumns()) {
            shown.add("common " + c.getFieldName() + (c.getCaption() == null ? "" : "(" + c.getCaption().getLocaleValue() + ")")
                    + (c.getDefaultValue() == null ? "" : "=" + c.getDefaultValue()));
        }
        for (FilterColumn c : event.getFastFilterColumns()) {
            shown.add("fast " + c.getFieldName() + (c.getCaption() == null ? "" : "(" + c.getCaption().getLocaleValue() + ")"));
        }
        record(view, "filter columns: " + shown);
        List<FilterColumn> all = new ArrayList<>(event.getCommonFilterColumns());
        all.addAll(event.getFastFilterColumns());
        for (FilterColumn c : all) {
            columnOptions(view, c.getFieldName());
        }
    }

    /**
     * The values a filter column through a reference offers (its drop-down): filterColumnSetFilter
     * gives the list plugins the column's filters, then the referenced entity's rows are read.
     */
    private void columnOptions(FormView view, String fieldName) {
        String first = fieldName.split("\\.")[0];
        IDataEntityProperty p = view.getMeta().entity() == null ? null
                : findProperty(EntityMeta.type(view.getMeta().entity()), first);
        String base = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        if (base == null || !fieldName.contains(".")) {
            return;
        }
        SetFilterEvent event = new SetFilterEvent(view, fieldName, new ArrayList<QFilter>());
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(event);
            }
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        List<Object> options = new ArrayList<>();
        for (DynamicObject row : Query.load(base, filters.toArray(new QFilter[0]), null)) {
            options.add(row.get("name") instanceof kd.bos.dataentity.entity.LocaleString
                    ? ((kd.bos.dataentity.entity.LocaleString) row.get("name")).getLocaleValue() : row.get("name"));
        }
        record(view, "filter column " + fieldName + " offers: " + options);
    }

    /** A search from a list's filter panel with the values the user gave its columns ("field=value"). */
    public void panelSearch(FormView view, String key, List<String> values) {
        Control container = view.getControl(key);
        List<QFilter> filters = new ArrayList<>();
        for (String v : values) {
            int eq = v.indexOf('=');
            filters.add(new QFilter(v.substring(0, eq), "=", v.substring(eq + 1)));
        }
        panelFilters.put(view, filters);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(container);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        refreshList(view);
    }

    /** Shows a list's rows again: setFilter, the data provider, bind. */
    public void refreshList(FormView view) {
        BillList list = billList(view);
        String key = list == null ? null : list.getKey();
        refreshList(view, list, view.getMeta().lists().containsKey(key) ? view.getMeta().lists().get(key) : view.getMeta().entity());
    }

    /** Shows the rows of one list of the view (entity: what it lists). */
    private void refreshList(FormView view, BillList list, String entity) {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent setFilter = new SetFilterEvent(view, filters);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(setFilter);
            }
        }
        if (list != null) {
            for (SetFilterListener listener : list.hostSetFilterListeners()) {
                listener.setFilter(setFilter);
            }
        }
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        for (QFilter f : setFilter.getCustomQFilters()) {
            if (!all.contains(f)) {
                all.add(f);
            }
        }
        FormShowParameter p = view.getFormShowParameter();
        if (p instanceof ListShowParameter) {
            all.addAll(((ListShowParameter) p).getListFilterParameter().getQFilters());
            if (((ListShowParameter) p).getListFilterParameter().getFilter() != null) {
                all.add(((ListShowParameter) p).getListFilterParameter().getFilter());
            }
        }
        if (list != null && list.hostFilter() != null) {
            all.add(list.hostFilter());
        }
        if (panelFilters.containsKey(view)) {
            all.addAll(panelFilters.get(view));
        }
        if ("treelist".equals(view.getMeta().kind())) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof AbstractTreeListPlugin) {
                    // the source is the plugin's tree model (its tree filter is what the plugin adds to)
                    JSONObject tree = view.getMeta().json.getJSONObject("tree");
                    if (tree == null) {
                        BuildTreeListFilterEvent treeFilter = new BuildTreeListFilterEvent(((AbstractTreeListPlugin) plugin).getTreeModel());
                        ((AbstractTreeListPlugin) plugin).buildTreeListFilter(treeFilter);
                    } else { // a built tree shows its model's root as setFilter left it (a plugin may reorder it)
                        treeView(view).updateNode(((AbstractTreeListPlugin) plugin).getTreeModel().getRoot());
                    }
                    boolean ownTree = tree != null && tree.getString("entity") != null; // a group tree's filters are its own
                    if (((AbstractTreeListPlugin) plugin).getTreeModel() instanceof TreeListModel && !ownTree) {
                        all.addAll(((TreeListModel) ((AbstractTreeListPlugin) plugin).getTreeModel()).getTreeFilter());
                    }
                    QFilter group = groupFilter(view, tree, ((AbstractTreeListPlugin) plugin).getTreeModel());
                    if (group != null && !all.contains(group)) {
                        all.add(group);
                    }
                }
            }
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        if (list != null) {
            for (CreateListDataProviderListener listener : list.hostCreateListDataProviderListeners()) {
                listener.createListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.hostQuery(entity, all.toArray(new QFilter[0]), setFilter.getOrderBy());
        // Every matching row is read at once, from row 0 to Integer.MAX_VALUE, unlike the
        // platform's bill list, which reads its data one page at a time.
        DynamicObjectCollection rows = entity == null ? new DynamicObjectCollection() : provider.getData(0, Integer.MAX_VALUE);
        JSONObject listEntries = view.getMeta().json.getJSONObject("listEntry");
        String listEntry = list == null || listEntries == null ? null : listEntries.getString(list.getKey());
        if (listEntry != null && entity != null) {
            rows = entryListRows(entity, listEntry, all.toArray(new QFilter[0]), setFilter.getOrderBy());
        }
        if (list != null) {
            list.hostBind(entity, rows);
            list.hostEntry(listEntry);
            // each cell of the "listColumns" is formatted for display: packageData with a text column
            for (DynamicObject row : rows) {
                for (String key : view.getMeta().strings("listColumns")) {
                    kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new kd.bos.entity.list.column.TextColumnDesc(key), row, row.get(key));
                    for (AbstractFormPlugin plugin : view.getPlugins()) {
                        plugin.packageData(cell);
                    }
                    list.hostFormatted(row).put(key, cell.getFormatValue());
                }
            }
            for (AfterBindDataListener listener : list.hostAfterBindDataListeners()) {
                listener.afterBindData(new AfterBindDataEvent(list));
            }
        }
        record(view, "list: " + rows.size() + " rows" + (view.getMeta().lists().isEmpty() || list == null ? "" : " in " + list.getKey()));
    }

    /** The parent a "new" from a tree list gives the new record (see focusedTreeRow); null otherwise. */
    private Object presetParent;

    /**
     * The id of the focused node of a tree list whose tree is its own entity's hierarchy ("tree"
     * without an entity), when it is not the root: a new record made there has it as parent.
     */
    private static Object focusedTreeRow(FormView view) {
        JSONObject tree = view.getMeta().json.getJSONObject("tree");
        if (tree == null || tree.getString("entity") != null) {
            return null;
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractTreeListPlugin && ((AbstractTreeListPlugin) plugin).getTreeModel() != null) {
                kd.bos.entity.datamodel.ITreeModel model = ((AbstractTreeListPlugin) plugin).getTreeModel();
                Object node = model.getCurrentNodeId();
                boolean root = model.getRoot() == null || String.valueOf(model.getRoot().getId()).equals(String.valueOf(node));
                return node == null || root ? null : node;
            }
        }
        return null;
    }

    /**
     * The tree of a tree list whose form metadata has "tree": {"entity": GROUP, "root": ID}: a root
     * node (id "0" unless given, text the caption) over the rows of GROUP (default the list's own
     * entity) that the tree filter lets through, ordered by number, each under the row its "parent"
     * names (else under the root), shown in the form's first TreeView. The root is the focused
     * node until a node is clicked; a click on another node narrows the list to that node's rows
     * (groupFilter).
     */
    private static void buildTree(FormView view, TreeListModel model) {
        JSONObject tree = view.getMeta().json.getJSONObject("tree");
        if (tree == null) {
            return;
        }
        String entity = tree.getString("entity") == null ? view.getMeta().entity() : tree.getString("entity");
        String rootId = tree.getString("root") == null ? "0" : tree.getString("root");
        TreeNode root = new TreeNode(null, rootId, view.getMeta().json.getString("caption"), null);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        List<DynamicObject> rows = Query.load(entity, model.getTreeFilter().toArray(new QFilter[0]), "number");
        for (DynamicObject row : rows) {
            TreeNode node = new TreeNode(null, Store.key(row.getPkValue()), row.getString("name"), row);
            node.setLongNumber(row.getString("longnumber"));
            nodes.put(node.getId(), node);
        }
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(Store.key(row.getPkValue()));
            Object parent = row.get("parent");
            TreeNode parentNode = parent == null ? null : nodes.get(Store.key(parent));
            node.setParentid(parentNode == null ? rootId : parentNode.getId());
            (parentNode == null ? root : parentNode).addChild(node);
        }
        model.setRoot(root);
        model.setCurrentNodeId(rootId);
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("TreeView")) {
                ((TreeView) view.getControl(c.getKey())).addNode(root);
                break;
            }
        }
    }

    /** The form's first TreeView: the one a built tree shows in. */
    private static TreeView treeView(FormView view) {
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("TreeView")) {
                return view.getControl(c.getKey());
            }
        }
        return null;
    }

    /**
     * A group tree's narrowing of its list (a tree of another entity): while a node other than the
     * root is the current one, the rows whose reference to the tree's entity is that node; else null.
     */
    private static QFilter groupFilter(FormView view, JSONObject tree, kd.bos.entity.datamodel.ITreeModel model) {
        if (tree == null || tree.getString("entity") == null || tree.getString("entity").equals(view.getMeta().entity())
                || model == null || model.getCurrentNodeId() == null
                || String.valueOf(model.getCurrentNodeId()).equals(tree.getString("root") == null ? "0" : tree.getString("root"))) {
            return null;
        }
        JSONObject fields = EntityMeta.json(view.getMeta().entity()).getJSONObject("fields");
        for (String field : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            if (tree.getString("entity").equals(fields.get(field))) {
                return new QFilter(field + ".id", "=", model.getCurrentNodeId());
            }
        }
        return null;
    }

    /**
     * The rows of a list that shows an entry ("listEntry"): one per entry row that the filters let
     * through (a filter on an entry field looks at that row), with the entity's fields and the
     * entry's fields as "ENTRY.field" (the entry row's id as "ENTRY.id").
     */
    private static DynamicObjectCollection entryListRows(String entity, String entry, QFilter[] filters, String orderBy) {
        StringBuilder select = new StringBuilder("id");
        for (IDataEntityProperty p : EntityMeta.type(entity).getProperties()) {
            if (p instanceof DynamicCollectionProperty && p.getName().equals(entry)) {
                select.append(',').append(entry).append(".id");
                for (IDataEntityProperty e : ((DynamicCollectionProperty) p).getItemType().getProperties()) {
                    if (!"id".equals(e.getName()) && !(e instanceof DynamicCollectionProperty)) {
                        select.append(',').append(entry).append('.').append(e.getName());
                    }
                }
            } else if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                select.append(',').append(p.getName());
            }
        }
        return Query.query(entity, select.toString(), filters, orderBy);
    }

    /** The cells of a shown list row as packageData formatted them ("listColumns"), by column key. */
    public Map<String, Object> shownCells(FormView view, DynamicObject row) {
        BillList list = billList(view);
        return list == null ? new LinkedHashMap<String, Object>() : list.hostFormatted(row);
    }

    /** The rows a list shows now. */
    public DynamicObjectCollection listRows(FormView view) {
        BillList list = billList(view);
        return list == null ? new DynamicObjectCollection() : list.hostRows();
    }

    /** Selects list rows by primary key. */
    public void select(FormView view, List<Object> pks) {
        BillList list = billList(view);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject shown = null;
            for (DynamicObject row : listRows(view)) {
                Object key = list == null ? row.getPkValue() : list.hostSelectedRow(row).getEntryPrimaryKeyValue();
                if (Store.key(key == null ? row.getPkValue() : key).equals(Store.key(pk))) {
                    shown = row; // a list of entry rows selects by the entry row's id
                }
            }
            if (shown == null) {
                throw new IllegalArgumentException("the list shows no row " + pk);
            }
            ListSelectedRow row = list == null ? new ListSelectedRow(shown.getPkValue()) : list.hostSelectedRow(shown);
            row.setName(shown.getString("name"));
            rows.add(row);
        }
        if (list != null) {
            list.hostSelect(rows);
        }
        if (view instanceof ListView) {
            ((ListView) view).hostSelect(rows);
        }
    }

    // ---- user actions ----

    /** Sets a field as the user would (the focused row of an entry field, or the given row). */
    public void setValue(FormView view, String field, Object value, Integer row) {
        FormModel model = view.getModel();
        String entry = model.entryKeyOf(field);
        if (entry != null && row != null) {
            focus(view, entry, row);
        }
        Control edit = view.getControl(field);
        if (edit instanceof TextEdit) {
            // typing into a text field puts the input focus on it first
            for (kd.bos.form.control.events.InputFocusListener listener : new ArrayList<>(((TextEdit) edit).getInputFocusListeners())) {
                listener.inputFocus(new kd.bos.form.control.events.FireFocusEvent(edit));
            }
        }
        try {
            model.setValue(field, value, entry == null ? -1 : row == null ? model.getEntryCurrentRowIndex(entry) : row);
        } catch (KDBizException e) {
            // a plugin refused the value: the host shows its message and keeps the old value
            message(view, "error", e.getMessage());
        }
    }

    /** Adds a row to an entry as the grid's new-row button does: it gets an id and the focus. */
    public int newRow(FormView view, String entry) {
        int row = view.getModel().createNewEntryRow(entry);
        focus(view, entry, row);
        record(view, "new row " + row + " in " + entry);
        return row;
    }

    /** Text typed into an editor control (a rich text editor). */
    public void type(FormView view, String key, String text) {
        Control control = view.getControl(key);
        if (!(control instanceof kd.bos.form.control.RichTextEditor)) {
            throw new IllegalArgumentException(key + " is no text editor");
        }
        ((kd.bos.form.control.RichTextEditor) control).setText(text);
    }

    /** Focuses a row of an entry (the grid's selection and the model's current row). */
    public void focus(FormView view, String entry, int row) {
        view.getModel().setFocusRow(entry, row);
        Control grid = view.getControl(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(new int[]{row}, row);
        }
    }

    /** A click on a toolbar item, a button or a field's button. */
    public void click(FormView view, String key) {
        String toolbar = view.getMeta().toolbarOf(key);
        if (toolbar != null) {
            Control bar = view.getControl(toolbar);
            Object source = bar == null ? view : bar;
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (listensToItems(view, plugin, toolbar)) {
                    plugin.beforeItemClick(new BeforeItemClickEvent(source, key));
                }
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (listensToItems(view, plugin, toolbar)) {
                    plugin.itemClick(new ItemClickEvent(source, key));
                }
            }
            String op = view.getMeta().itemOperation(key);
            if (op != null) {
                operation(view, op, OperateOption.create());
            }
            return;
        }
        Control control = view.getControl(key);
        if (control == null) {
            control = new Control(key);
            control.setView(view);
        }
        boolean heard = false;
        EventObject event = new EventObject(control);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin.getClickListenerKeys().contains(key)) {
                plugin.click(event);
                heard = true;
            }
        }
        List<ClickListener> listeners = control instanceof Button ? ((Button) control).getClickListeners()
                : control instanceof TextEdit ? ((TextEdit) control).getClickListeners() : Collections.<ClickListener>emptyList();
        for (ClickListener listener : new ArrayList<>(listeners)) {
            listener.click(event);
            heard = true;
        }
        String op = view.getMeta().itemOperation(key);
        if (op != null) {
            operation(view, op, OperateOption.create()); // a button bound to an operation runs it after its click
        } else if (!heard) {
            record(view, "click " + key + ": nothing listens");
        }
    }

    private static boolean listensToItems(FormView view, AbstractFormPlugin plugin, String toolbar) {
        return plugin.getItemClickListenerKeys().contains(toolbar)
                || view.getMeta().isList() && "toolbarap".equals(toolbar) && plugin instanceof AbstractListPlugin;
    }

    /** Runs an operation of the form: beforeDoOperation, the entity operation, afterDoOperation. */
    public OperationResult operation(FormView view, String opKey, OperateOption option) {
        String opType = view.getMeta().entityOperation(opKey, view.getMeta().entity());
        // the source is the operation object of its type: Save for a save, else Donothing
        FormOperate source = "save".equals(opType) ? new kd.bos.entity.operate.Save(opKey, option)
                : opType != null && opType.startsWith("new") && !opType.startsWith("newentry") ? new kd.bos.form.operate.New(opKey, option)
                : opType == null ? new kd.bos.entity.operate.Donothing(opKey, option) : new FormOperate(opKey, option);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows()
                : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selected);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record(view, "operation " + opKey + ": cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        String entity = view.getMeta().entity();
        String entityOp = opType;
        OperationResult result;
        if (entityOp != null && (entityOp.startsWith("newentry ") || entityOp.startsWith("deleteentry "))) {
            // the standard entry operations: a new row, or the grid's selected rows deleted
            String entry = entityOp.substring(entityOp.indexOf(' ') + 1).trim();
            if (entityOp.startsWith("newentry ")) {
                focus(view, entry, view.getModel().createNewEntryRow(entry));
            } else {
                Control grid = view.getControl(entry);
                int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
                DynamicObjectCollection entryRows = view.getModel().getEntryEntity(entry);
                List<DynamicObject> gone = new ArrayList<>();
                List<Integer> goneRows = new ArrayList<>();
                for (int row : rows) {
                    if (row >= 0 && row < entryRows.size() && !goneRows.contains(row)) {
                        gone.add(entryRows.get(row));
                        goneRows.add(row);
                    }
                }
                entryRows.removeAll(gone);
                view.getModel().setDataChanged(true);
                if (grid instanceof EntryGrid) {
                    ((EntryGrid) grid).selectRows(new int[0], -1);
                }
                // afterDeleteRow: the entry and the indexes the deleted rows had
                Object entryProp = view.getModel().getDataEntity().getDynamicObjectType().getProperties().get(entry);
                if (!gone.isEmpty() && entryProp instanceof DynamicCollectionProperty) {
                    AfterDeleteRowEventArgs deleted = new AfterDeleteRowEventArgs((DynamicCollectionProperty) entryProp,
                            goneRows.stream().sorted().mapToInt(Integer::intValue).toArray());
                    for (AbstractFormPlugin plugin : view.getPlugins()) {
                        plugin.afterDeleteRow(deleted);
                    }
                }
            }
            result = new OperationResult();
            result.setSuccess(true);
            entityOp = null;
        } else if (entityOp != null && (entityOp.startsWith("new") || "copy".equals(entityOp))) {
            // "new [FORMID]": a new record opens in the bill form (the entity's own unless named), as a child;
            // "copy": a new record of this form copied from the current one (opened without ids)
            boolean copy = "copy".equals(entityOp);
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(copy ? view.getMeta().formId : entityOp.length() > 3 ? entityOp.substring(3).trim() : entity);
            bill.setPkId(copy ? view.getModel().getDataEntity().getPkValue() : null);
            bill.setStatus(OperationStatus.ADDNEW);
            presetParent = focusedTreeRow(view);
            try {
                open(bill, view);
            } finally {
                presetParent = null;
            }
            result = new OperationResult();
            result.setSuccess(true);
            entityOp = null;
        } else if (entityOp == null || "close".equals(entityOp) || "refresh".equals(entityOp)) {
            if ("close".equals(entityOp)) {
                close(view); // the form's close operation
            }
            result = new OperationResult();
            result.setSuccess(true);
        } else {
            DynamicObject[] objs;
            if (view.getMeta().isList()) {
                objs = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
            } else {
                objs = new DynamicObject[]{view.getModel().getDataEntity(true)};
            }
            result = Operations.execute(entityOp, entity, objs, option);
            if (result.isSuccess()) {
                record(view, "operation " + opKey + ": done " + result.getSuccessPkIds());
                if (!view.getMeta().isList()) {
                    view.getModel().setDataChanged(false);
                    if ("save".equals(entityOp)) {
                        keepAttachments(view);
                    }
                }
            } else {
                for (OperationResult.ErrorInfo error : result.getAllErrorInfo()) {
                    message(view, "error", error.getMessage());
                }
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, opKey, result);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(after);
        }
        if (entityOp != null && view.getMeta().isList() && !view.isClosed()) {
            refreshList(view);
        }
        return result;
    }

    /**
     * After a bill is saved, the files uploaded into its attachment panels are kept with it
     * (host.Attachments under the entity, its id and the panel key) and the panels show the kept ones.
     */
    private void keepAttachments(FormView view) {
        String entity = view.getMeta().entity();
        Object pk = view.getModel().getDataEntity().getPkValue();
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (!c.getValue().endsWith("AttachmentPanel")) {
                continue;
            }
            AttachmentPanel panel = view.getControl(c.getKey());
            for (Map<String, Object> file : panel.getAttachmentData()) {
                String url = String.valueOf(file.get("url"));
                if (url.contains("tempfile")) {
                    Attachments.attach(entity, pk, c.getKey(), String.valueOf(file.get("name")), TempFiles.get(url).getBytes());
                }
            }
            panel.bindData(kd.bos.servicehelper.AttachmentServiceHelper.getAttachments(entity, pk, c.getKey()));
        }
    }

    /** A click on a hyperlink field of an entry row, or of a list row. */
    public void link(FormView view, String field, int row) {
        if (view.getMeta().isList() || !view.getMeta().lists().isEmpty() && view.getModel().entryKeyOf(field) == null) {
            BillList list = billList(view);
            DynamicObjectCollection rows = listRows(view);
            if (row >= 0 && row < rows.size()) {
                list.hostCurrent(new ListSelectedRow(rows.get(row).getPkValue()));
            }
            HyperLinkClickEvent event = new HyperLinkClickEvent(list, field, row);
            for (HyperLinkClickListener listener : list.hostHyperLinkClickListeners()) {
                listener.hyperLinkClick(event);
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(event);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel() && row >= 0 && row < rows.size() && view.getMeta().entity() != null) {
                // the host's default: the row's bill opens (the list plugins' beforeShowBill first)
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(view.getMeta().entity());
                bill.setPkId(rows.get(row).getPkValue());
                bill.setStatus(OperationStatus.EDIT);
                BeforeShowBillFormEvent showBill = new BeforeShowBillFormEvent(view, bill);
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).beforeShowBill(showBill);
                    }
                }
                open(bill, view);
            }
            return;
        }
        String entry = view.getModel().entryKeyOf(field);
        if (entry == null) {
            throw new IllegalArgumentException(field + " is no entry field");
        }
        focus(view, entry, row);
        EntryGrid grid = view.getControl(entry);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    /**
     * Picks records in a field's look-up list (F7): beforeF7Select may add filters or cancel; the
     * ids picked must be rows of the list those filters give; then the field takes them and
     * afterF7Select gets the rows picked.
     */
    public void f7(FormView view, String field, List<Object> ids) {
        FormModel model = view.getModel();
        String entry = model.entryKeyOf(field);
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        Control control = view.getControl(field);
        IDataEntityProperty property = findProperty(model.getDataEntity().getDynamicObjectType(), field);
        String baseEntity = model.referenceEntity(field);
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(baseEntity);
        lp.setFormId(FormMeta.LIST_F7);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, lp);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener listener : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
        }
        if (event.isCancel()) {
            record(view, "f7 " + field + ": cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        List<Object> shown = new ArrayList<>();
        Map<Object, DynamicObject> shownRows = new LinkedHashMap<>();
        // No look-up form opens here. The picked ids are checked against a direct query of the
        // referenced entity under the filters that beforeF7Select left, so no bos_listf7 page
        // opens and no list plugins run. This is unlike the platform, where F7 shows that list
        // form as a child page for the user to pick from.
        for (DynamicObject r : Query.load(baseEntity, filters.toArray(new QFilter[0]), null)) {
            shown.add(Store.key(r.getPkValue()));
            shownRows.put(Store.key(r.getPkValue()), r);
        }
        for (Object id : ids) {
            if (!shown.contains(Store.key(id))) {
                throw new IllegalArgumentException(baseEntity + " " + id + " is not in the look-up list of " + field);
            }
        }
        Object value = control instanceof MulBasedataEdit || property instanceof MulBasedataProp ? ids
                : ids.isEmpty() ? null : ids.get(0);
        model.setValue(field, value, row);
        if (control instanceof BasedataEdit) {
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            for (Object id : ids) {
                ListSelectedRow pickedRow = new ListSelectedRow(shownRows.get(Store.key(id)).getPkValue());
                pickedRow.setName(shownRows.get(Store.key(id)).getString("name"));
                picked.add(pickedRow);
            }
            AfterF7SelectEvent after = new AfterF7SelectEvent(control, picked, null, null);
            for (AfterF7SelectListener listener : new ArrayList<>(((BasedataEdit) control).getAfterF7SelectListeners())) {
                listener.afterF7Select(after);
            }
        }
    }

    /** A click on a tree node (a tree control, or the tree of a tree list). */
    public void node(FormView view, String treeKey, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        String parentId = null;
        for (Map<String, Object> node : tree.getNodes()) {
            if (nodeId.equals(String.valueOf(node.get("id")))) {
                parentId = node.get("parentid") == null ? null : String.valueOf(node.get("parentid"));
            }
        }
        if (tree.getNodes().stream().anyMatch(n -> nodeId.equals(String.valueOf(n.get("id"))))) {
            tree.getTreeState().setFocusNodeId(nodeId);
            tree.getTreeState().setSelectedNodeIds(Collections.singletonList(nodeId));
        }
        TreeNodeEvent event = new TreeNodeEvent(tree, parentId, nodeId);
        List<TreeNodeClickListener> listeners = new ArrayList<>(tree.getTreeNodeClickListeners());
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractTreeListPlugin) {
                TreeListModel model = (TreeListModel) ((AbstractTreeListPlugin) plugin).getTreeModel();
                if (model != null) {
                    model.setCurrentNodeId(nodeId);
                }
                if (!listeners.contains(plugin)) {
                    listeners.add((TreeNodeClickListener) plugin);
                }
            }
        }
        for (TreeNodeClickListener listener : listeners) {
            listener.treeNodeClick(event);
        }
        if ("treelist".equals(view.getMeta().kind())) {
            refreshList(view);
        }
    }

    /**
     * Adds a row to a filter grid's condition as the user builds it: the field must be one of the
     * grid's filter columns and the compare type one of that column's ids; or = joined by "or".
     */
    public void filterRow(FormView view, String gridKey, String field, String compare, List<String> values, boolean or) {
        FilterGrid grid = view.getControl(gridKey);
        Map<String, Object> column = null;
        for (Map<String, Object> c : grid.getFilterColumns()) {
            if (field.equals(c.get("fieldName"))) {
                column = c;
            }
        }
        if (column == null) {
            throw new IllegalArgumentException("the filter grid " + gridKey + " offers no field " + field);
        }
        boolean offered = false;
        for (Object t : (List<?>) column.get("compareTypes")) {
            offered |= compare.equals(((CompareTypeDto) t).getId());
        }
        if (!offered) {
            throw new IllegalArgumentException("the field " + field + " offers no compare type " + compare);
        }
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compare);
        row.setValue(new ArrayList<>(values));
        row.setLogic(or ? "1" : "0");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        condition.getFilterRow().add(row);
        grid.SetValue(condition);
        record(view, "filter " + gridKey + ": " + condition.getFilterRow().size() + " rows");
    }

    /**
     * Checks tree nodes: in a checkable tree the nodes the user checks are also the ones selected
     * (the plugins of such trees read their picks as selected nodes: AbstractTreeTransferPlugin,
     * FormulaTempTipPlugin).
     */
    public void check(FormView view, String treeKey, List<String> nodeIds) {
        TreeView tree = view.getControl(treeKey);
        tree.getTreeState().setCheckedNodeIds(nodeIds);
        tree.getTreeState().setSelectedNodeIds(nodeIds);
        for (String nodeId : nodeIds) {
            TreeNodeCheckEvent event = new TreeNodeCheckEvent(tree, null, nodeId);
            for (TreeNodeCheckListener listener : new ArrayList<>(tree.getTreeNodeCheckListeners())) {
                listener.treeNodeCheck(event);
            }
        }
    }

    /** Enter in a search box. */
    public void search(FormView view, String key, String text) {
        if (view.getControl(key) instanceof FilterContainer) {
            panelSearch(view, key, text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split(" ")));
            return;
        }
        Search search = view.getControl(key);
        SearchEnterEvent event = new SearchEnterEvent(search, text);
        for (SearchEnterListener listener : new ArrayList<>(search.getEnterListeners())) {
            listener.search(event);
        }
        // a tree list's search box is its tree's: the tree list plugins get search(evt)
        if ("treelist".equals(view.getMeta().kind())) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof AbstractTreeListPlugin && !search.getEnterListeners().contains(plugin)) {
                    ((AbstractTreeListPlugin) plugin).search(event);
                }
            }
        }
    }

    /** Selects a tab page. */
    public void tab(FormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
        TabSelectEvent event = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
            listener.tabSelected(event);
        }
    }

    /** Uploads a file into an attachment panel. */
    public void upload(FormView view, String key, String name, byte[] bytes) {
        AttachmentPanel panel = view.getControl(key);
        String url = TempFiles.put(name, bytes, 3600);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("url", url);
        file.put("size", bytes.length);
        panel.upload(new ArrayList<>(Collections.singletonList(file)));
        UploadEvent event = new UploadEvent(panel);
        for (UploadListener listener : new ArrayList<>(panel.getUploadListeners())) {
            listener.upload(event);
        }
    }

    /** Answers the confirm that is up. */
    public void answer(boolean yes) {
        answer(yes ? MessageBoxResult.Yes : MessageBoxResult.No);
    }

    /**
     * Answers the confirm that is up with a button by name: yes, no (Cancel on an OK/Cancel box,
     * whose buttons are Yes and Cancel), or any MessageBoxResult (cancel, abort, retry, ignore).
     */
    public void answer(String button) {
        Confirm up = pendingConfirm;
        MessageBoxResult result = null;
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (r.name().equalsIgnoreCase(button)) {
                result = r;
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("no button " + button);
        }
        answer(result == MessageBoxResult.No && up != null && up.options == kd.bos.form.MessageBoxOptions.OKCancel
                ? MessageBoxResult.Cancel : result);
    }

    private void answer(MessageBoxResult result) {
        Confirm confirm = pendingConfirm;
        if (confirm == null) {
            throw new IllegalStateException("no confirm is up");
        }
        pendingConfirm = null;
        if (confirm.callBack == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(confirm.view, confirm.callBack.getCallBackId(),
                result, confirm.customValue);
        ((AbstractFormPlugin) confirm.callBack.getPlugin()).confirmCallBack(event);
    }

    /** Closes a form: beforeClosed, then the parent's closedCallBack with the data returned. */
    public void close(FormView view) {
        if (view.isClosed()) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            record(view, "close: cancelled");
            return;
        }
        view.setClosed(true);
        record(view, "closed");
        FormView parent = (FormView) view.getParentView();
        if (parent == null && view.getReturnData() != null) {
            record(view, "returned: " + JSONObject.toJSONString(view.getReturnData())); // no parent gets it: shown to the user
        }
        if (current == view) {
            current = parent != null && !parent.isClosed() ? parent : lastOpen();
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData());
            for (AbstractFormPlugin plugin : callBackPlugins(parent, callBack)) {
                plugin.closedCallBack(closed);
            }
        }
        views.remove(view.getPageId()); // the closing view is found by its page id until its callbacks ran
    }

    private FormView lastOpen() {
        FormView last = null;
        for (FormView v : views.values()) {
            last = v.isClosed() ? last : v;
        }
        return last;
    }

    private static List<AbstractFormPlugin> callBackPlugins(FormView parent, CloseCallBack callBack) {
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            return Collections.singletonList((AbstractFormPlugin) callBack.getPlugin());
        }
        List<AbstractFormPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin plugin : parent.getPlugins()) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                found.add(plugin);
            }
        }
        return found;
    }
}
