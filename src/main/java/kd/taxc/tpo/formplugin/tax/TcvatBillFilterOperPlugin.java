/*
 * Runs a filter-building dialog over the entity named by the "entityNumber" custom parameter.
 * afterBindData calls initFilterCondition, which narrows the available columns to the whitelist in
 * key, then shortens their captions and then trims each column's allowed compare types. Only after
 * that does it restore any earlier condition passed as "filterJson". When OK is clicked, getConfig
 * serializes the grid's FilterCondition to JSON and builds a readable description. Both go back to
 * the parent under filtervalue and filterdescription, and the dialog closes. Cancel closes the
 * dialog without returning data.
 */
package kd.taxc.tpo.formplugin.tax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class TcvatBillFilterOperPlugin extends AbstractFormPlugin {
    /**
     * Key under which getConfig returns the readable filter text; KEY_FILTER_VALUE is the key for
     * the serialized condition JSON.
     */
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    public static final String KEY_FILTER_VALUE = "filtervalue";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    private static final String Key_filtergridap = "filtergridap";
    /**
     * Compare type ids allowed for the "type" and "prelevyrate" columns; the ids are matched as
     * strings against CompareTypeDto.getId().
     */
    private static final Set<String> types = new HashSet(Arrays.asList("105", "106"));
    /**
     * Compare type ids allowed for the "vouchertype" column.
     */
    private static final Set<String> vouchertypes = new HashSet(Arrays.asList("105", "106", "17", "34"));
    /**
     * Root field names, taken before the first dot, whose columns are limited to basedataTypes.
     */
    private static final Set<String> basedatas = new HashSet(Arrays.asList("registertype", "codeandname", "baseregisteraddress", "registeraddress", "actualaddress", "accountingstandards", "taxoffice", "location"));
    private static final Set<String> basedataTypes = new HashSet(Arrays.asList("17", "34", "59", "60", "58", "67", "83"));
    /**
     * A second whitelist for the registeraddress and actualaddress roots; applied after
     * basedataTypes, so those columns keep only ids 17, 34, 67 and 83.
     */
    private static final Set<String> addressTypes = new HashSet(Arrays.asList("17", "34", "67", "83"));

    /**
     * Whitelist of filter column field names; only key presence is tested, so the identical values
     * are never read.
     */
    private static final Map<String, String> key = new HashMap();

    static {
        key.put("registertype.number", "registertype.number");
        key.put("registertype.name", "registertype.name");
        key.put("registertime", "registertime");
        key.put("codeandname.number", "codeandname.number");
        key.put("codeandname.name", "codeandname.name");
        key.put("baseregisteraddress.longnumber", "baseregisteraddress.longnumber");
        key.put("registeraddress.fullname", "registeraddress.fullname");
        key.put("actualaddress", "actualaddress");
        key.put("actualaddress.fullname", "actualaddress.fullname");
        key.put("retiredsoldiers", "retiredsoldiers");
        key.put("keygroup", "keygroup");
        key.put("armyrelatives", "armyrelatives");
        key.put("militarycadres", "militarycadres");
        key.put("others", "others");
        key.put("accountingstandards", "accountingstandards");
        key.put("accountingstandards.number", "accountingstandards.number");
        key.put("accountingstandards.name", "accountingstandards.name");
        key.put("levytype", "levytype");
        key.put("deadline", "deadline");
        key.put("apitudetype", "apitudetype");
        key.put("companytype", "companytype");
        key.put("exporttype", "exporttype");
        key.put("taxtype", "taxtype");
        key.put("taxpayertype", "taxpayertype");
        key.put("creditrating", "creditrating");
        key.put("taxoffice.fullname", "taxoffice.fullname");
        key.put("taxoffice.longnumber", "taxoffice.longnumber");
        key.put("taxoffice.number", "taxoffice.number");
        key.put("taxoffice.name", "taxoffice.name");
        key.put("tccitzerodeclare", "tccitzerodeclare");
        key.put("tcvatzerodeclare", "tcvatzerodeclare");
        key.put("tcretzerodeclare", "tcretzerodeclare");
        key.put("tcvvtzerodeclare", "tcvvtzerodeclare");
        key.put("tcctzerodeclare", "tcctzerodeclare");
        key.put("location.fullname", "location.fullname");
        key.put("prelevyrate", "prelevyrate");
    }

    public TcvatBillFilterOperPlugin() {
    }

    public void initialize() {
        super.initialize();
        // Both buttons are routed to click, which compares keys case-insensitively.
        this.addClickListeners(new String[]{"btncancel", "btnok"});
    }

    /**
     * Nothing is initialized without an entityNumber; filterJson is applied only after
     * initFilterCondition, because setDataFilter replaces the grid value that initFilterCondition
     * sets.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        if (!StringUtils.isBlank(entityNumber)) {
            this.initFilterCondition(entityNumber);
            String filterJson = (String)this.getView().getFormShowParameter().getCustomParam("filterJson");
            if (!StringUtils.isBlank(filterJson)) {
                this.setDataFilter(filterJson);
            }
        }
    }

    private void initFilterCondition(String entityNumber) {
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Clearing the rows makes the grid start empty unless a saved condition is restored
        // afterwards.
        filterCondition.getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // For tctb_tax_main_form, aliases are set on the fields of the entity type returned by the
        // metadata cache, before any filter columns are derived from that type.
        if ("tctb_tax_main_form".equals(entityNumber)) {
            ((DynamicProperty)entityType.getFields().get("registeraddress")).setAlias("fregisteraddress");
            ((DynamicProperty)entityType.getFields().get("actualaddress")).setAlias("fadmindivisionfield");
            ((DynamicProperty)entityType.getFields().get("taxoffice")).setAlias("ftaxoffice");
            ((DynamicProperty)entityType.getFields().get("accountingstandards")).setAlias("faccountcriterion");
            ((DynamicProperty)entityType.getFields().get("codeandname")).setAlias("fcodeandname");
            ((DynamicProperty)entityType.getFields().get("registertype")).setAlias("fregistertype");
            ((DynamicProperty)entityType.getFields().get("tccitzerodeclare")).setAlias("tccitzerodeclare");
            ((DynamicProperty)entityType.getFields().get("tcvatzerodeclare")).setAlias("tcvatzerodeclare");
            ((DynamicProperty)entityType.getFields().get("tcretzerodeclare")).setAlias("tcretzerodeclare");
            ((DynamicProperty)entityType.getFields().get("tcvvtzerodeclare")).setAlias("tcvvtzerodeclare");
            ((DynamicProperty)entityType.getFields().get("tcctzerodeclare")).setAlias("tcctzerodeclare");
            ((DynamicProperty)entityType.getFields().get("location")).setAlias("location");
            ((DynamicProperty)entityType.getFields().get("prelevyrate")).setAlias("prelevyrate");
        }

        // The whitelist runs first, so captions and compare types are adjusted only on the columns
        // that remain.
        List<Map<String, Object>> filterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        filterColumns = this.removeFilterColumns(filterColumns);
        this.renameFieldCaption(filterColumns);
        this.removeCompareTypes(filterColumns);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.SetValue(filterCondition);
        this.getView().updateView("filtergridap");
    }

    /**
     * Builds a new list holding only the columns whose fieldName is a key in key; for example
     * "taxoffice.number" is kept while any name absent from the map is dropped. The five identity
     * fields get their caption wrapped by the localized "%s" pattern through String.format.
     */
    private List<Map<String, Object>> removeFilterColumns(List<Map<String, Object>> filterColumns) {
        List<Map<String, Object>> list = new ArrayList();
        Iterator<Map<String, Object>> iterator = filterColumns.iterator();

        while(true) {
            while(iterator.hasNext()) {
                Map<String, Object> filterColumn = (Map)iterator.next();
                String fieldName = (String)filterColumn.get("fieldName");
                if (null != key.get(fieldName)) {
                    // legal person / owner identity fields get a prefixed caption
                    if (fieldName.equals("retiredsoldiers") || fieldName.equals("keygroup") || fieldName.equals("armyrelatives") || fieldName.equals("militarycadres") || fieldName.equals("others")) {
                        Object caption = filterColumn.get("fieldCaption");
                        filterColumn.put("fieldCaption", String.format(ResManager.loadKDString("法人/业主身份信息(%s)", "TcvatBillFilterOperPlugin_0", "taxc-tpo", new Object[0]), caption));
                    }

                    list.add(filterColumn);
                }
            }

            return list;
        }
    }

    /**
     * Mutates each column's compareTypes list in place, so the grid receives the trimmed lists.
     * For example "taxoffice.name" has the root "taxoffice", which is in basedatas, so only
     * basedataTypes ids remain. "registeraddress.fullname" is narrowed twice, to the ids shared by
     * basedataTypes and addressTypes.
     */
    private void removeCompareTypes(List<Map<String, Object>> filterColumns) {
        Iterator<Map<String, Object>> iterator = filterColumns.iterator();

        while(iterator.hasNext()) {
            Map<String, Object> filterColumn = (Map)iterator.next();
            List<CompareTypeDto> compareTypes = (List)filterColumn.get("compareTypes");
            String fieldName = (String)filterColumn.get("fieldName");
            if ("type".equals(fieldName)) {
                compareTypes.removeIf((t) -> {
                    return !types.contains(t.getId());
                });
            } else if ("vouchertype".equals(fieldName)) {
                compareTypes.removeIf((t) -> {
                    return !vouchertypes.contains(t.getId());
                });
            } else if ("prelevyrate".equals(fieldName)) {
                compareTypes.removeIf((t) -> {
                    return !types.contains(t.getId());
                });
            }

            // A field name without a dot splits to itself, so for example "location" is matched
            // directly.
            boolean contains = basedatas.contains(fieldName.split("\\.")[0]);
            if (contains) {
                compareTypes.removeIf((t) -> {
                    return !basedataTypes.contains(t.getId());
                });
                if ("registeraddress".equalsIgnoreCase(fieldName.split("\\.")[0]) || "actualaddress".equalsIgnoreCase(fieldName.split("\\.")[0])) {
                    compareTypes.removeIf((t) -> {
                        return !addressTypes.contains(t.getId());
                    });
                }
            }
        }

    }

    /**
     * Captions without a dot are left unchanged. A basedata caption loses every dot, so "A.B"
     * becomes "AB". Any other caption keeps only its second segment, so "A.B.C" becomes "B". A
     * caption such as "A." splits to one element and becomes "A".
     */
    private void renameFieldCaption(List<Map<String, Object>> filterColumns) {
        Iterator<Map<String, Object>> iterator = filterColumns.iterator();

        while(true) {
            while(iterator.hasNext()) {
                Map<String, Object> filterColumn = (Map)iterator.next();
                Object type = filterColumn.get("type");
                String caption = (String)filterColumn.get("fieldCaption");
                if (caption.contains(".")) {
                    if ("basedata".equals(type)) {
                        filterColumn.put("fieldCaption", caption.replaceAll("\\.", ""));
                    } else if (caption.split("\\.").length > 1) {
                        filterColumn.put("fieldCaption", caption.split("\\.")[1]);
                    } else {
                        filterColumn.put("fieldCaption", caption.split("\\.")[0]);
                    }
                }
            }

            return;
        }
    }

    /**
     * Expects the JSON of a serialized FilterCondition, such as the filtervalue built by
     * getConfig. The serializer is given the FilterCondition and SimpleFilterRow types so that
     * nested rows can be rebuilt from the map.
     */
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = (Map)SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dataTypes = new ArrayList();
        dataTypes.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dataTypes.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dataTypes);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, (IDataEntityType)null);
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        filterGrid.SetValue(filterCondition);
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            this.returnDataToParent();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            this.getView().close();
        }

    }

    /**
     * A non-blank "err" entry shows a message and keeps the dialog open; otherwise the config map
     * is handed to the parent and the view closes.
     */
    private void returnDataToParent() {
        Map<String, Object> result = this.getConfig();
        String err = (String)result.get("err");
        if (!StringUtils.isBlank(err)) {
            this.getView().showMessage(ResManager.loadKDString("条件配置不完整", "TcvatBillFilterOperPlugin_1", "taxc-tpo", new Object[0]), err, MessageTypes.Default);
        } else {
            this.getView().returnDataToParent(result);
            this.getView().close();
        }

    }

    /**
     * With no rows, both result keys are empty strings. Otherwise the condition is serialized to
     * JSON, and a FilterBuilder over the same entity type turns it into a filter whose text
     * becomes the description.
     */
    private Map<String, Object> getConfig() {
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
        if (filteList != null && !filteList.isEmpty()) {
            List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
            // Shortens the captions of the grid's current column maps in place, using the same
            // rules as at initialization.
            this.renameFieldCaption(filterColumns);
            String modelType = "DynamicFormModel";
            DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            // The inherit flag is set on the binder before serializeToMap runs, so it applies to
            // this serialization.
            binder.setWriteInheritFlag(true);
            Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, (IDataEntityType)null);
            String filterJson = SerializationUtils.toJsonString(filterConditionMap);
            String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
            filterBuilder.setUserService(new UserService());
            filterBuilder.setTimeService(new TimeService());
            // The condition must be built before getFilterObject is read for its text.
            filterBuilder.buildFilter(false);
            String desc = filterBuilder.getFilterObject().getFilter();
            Map<String, Object> data = new HashMap();
            data.put("filtervalue", filterJson);
            // replaceAll treats the localized prefix as a regular expression, so the dot in it
            // matches any single character when the prefix is removed from the description.
            data.put("filterdescription", desc.replaceAll(ResManager.loadKDString("单据体.", "TcvatBillFilterOperPlugin_2", "taxc-tpo", new Object[0]), ""));
            return data;
        } else {
            Map<String, Object> data = new HashMap();
            data.put("filtervalue", "");
            data.put("filterdescription", "");
            return data;
        }
    }
}
