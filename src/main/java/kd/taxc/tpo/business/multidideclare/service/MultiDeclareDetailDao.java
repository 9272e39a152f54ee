/*
 * Static helpers that read, write and delete declaration detail rows matched on sbbid.
 * queryDetailTable runs queryTable for each entity named in a table map, and deleteDeclareData
 * clears rows for one sbbid across a list of entities. mapToTable turns new and old cell maps into
 * rows. It then deletes rows flagged by the comparison, saves the changed rows and returns the
 * full set of rows for the new data. The two big-detail queries load the record that holds
 * compressed data for a sbbid. The methods share no state apart from the logger.
 */
package kd.taxc.tpo.business.multidideclare.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.db.ComparableMapUtils;
import kd.taxc.bdtaxr.common.db.DBSaveUtils;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class MultiDeclareDetailDao {


    private static Log logger = LogFactory.getLog(MultiDeclareDetailDao.class);

    /**
     * Query detail table.
     *
     * @param sbbid    the sbbid
     * @param tableMap the table map
     * @return the map
     */
    public static Map<String, DynamicObjectCollection> queryDetailTable(Long sbbid, Map<String, String> tableMap) {
        // Only the keys of tableMap are used, as entity names. An entity whose query returned no
        // rows, or failed and returned null, gets no entry, so callers must treat a missing key as
        // an empty table.
        Map<String, DynamicObjectCollection> map = new HashMap<>();
        for (String t : tableMap.keySet()) {
            DynamicObjectCollection data = queryTable(t, sbbid);
            if (null != data && data.size() > 0) {
                map.put(t, data);
            }
        }
        return map;
    }

    /**
     * Query table dynamic object collection.
     *
     * @param tableName the table name
     * @param sbbid     the sbbid
     * @return the dynamic object collection
     */
    private static DynamicObjectCollection queryTable(String tableName, Long sbbid) {
        // Selects every non-collection field of the entity for rows whose sbbid matches. A query
        // exception is logged and swallowed, so this returns null instead of throwing.
        QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbid);
        DynamicObjectCollection temp = null;
        try {
            temp = QueryServiceHelper.query(tableName, MetadataUtil.getAllFieldStringNoCollection(tableName),
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("AllField=" + MetadataUtil.getAllFieldStringNoCollection(tableName));
            logger.error("qFilter=" + qFilter.toString());
            logger.error("tableName=" + tableName, e.getMessage());
        }
        return temp;
    }


    /**
     * Delete declare data.
     *
     * @param sbbid    the sbbid
     * @param metaData the meta data
     */
    public static void deleteDeclareData(Long sbbid, List<String> metaData) {
        // An empty list returns at once. Otherwise each listed entity has all its rows for this
        // sbbid deleted, with one delete call per entity.
        if (EmptyCheckUtils.isEmpty(metaData)) {
            return;
        }

        for (String t : metaData) {
            DeleteServiceHelper.delete(t, new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid)});
        }
    }


    /**
     * Map to table map.
     *
     * @param mainKey   the main key
     * @param mainId    the main id
     * @param newMaps   the new maps
     * @param oldMaps   the old maps
     * @param tableMap  the table map
     * @return the map
     */
    public static Map<String, DynamicObjectCollection> mapToTable(String mainKey, String mainId, Map<String, String> newMaps, Map<String, String> oldMaps, Map<String, String> tableMap) {
        // Builds row objects for every entry in newMaps, with one collection per table. Where no
        // saved row replaces a row further down, this freshly built row is what the result
        // contains.
        Map<String, DynamicObjectCollection> newDbMap = MapToTableUtils.mapToTableFast(mainKey, mainId, newMaps, tableMap);
        // map holds the entries from comparing newMaps with oldMaps that feed the save. Their row
        // ids are looked up once in queryDB, and deleteMap1 reuses the same lookup.
        Map<String, String> map = ComparableMapUtils.complateMap(newMaps, oldMaps);
        Map<String, Map<String, DynamicObject>> queryDB = ComparableMapUtils.queryDB(
                ComparableMapUtils.getId(ComparableMapUtils.getRow(map), newMaps));
        Map<String, DynamicObjectCollection> diffDBMap = ComparableMapUtils.setValueFast(mainKey, mainId, queryDB, map, tableMap);

        Map<String, String> deleteMap1 = ComparableMapUtils.deletecomplateMap(newMaps, oldMaps);
        Map<String, DynamicObjectCollection> deleteDBMapList = ComparableMapUtils.setValueFast(mainKey, mainId, queryDB, deleteMap1, tableMap);
        // Each row built from the delete comparison is removed by its sbbid plus ewblxh, with one
        // delete per row. Rows of the three named entities are never deleted here. These deletes
        // run before the save.
        for (Map.Entry<String, DynamicObjectCollection> d : deleteDBMapList.entrySet()) {
            if (!d.getKey().equals("tcvat_nsrxx") && !d.getKey().equals("tcetr_declare_main") && !d.getKey().equals("bdtaxr_taxbureau_sbb")) {
                for (DynamicObject obj : d.getValue()) {
                    QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, obj.get("sbbid"));
                    QFilter ewblxhFilter = new QFilter("ewblxh", QCP.equals, obj.get("ewblxh"));
                    DeleteServiceHelper.delete(d.getKey(), new QFilter[]{sbbidFilter, ewblxhFilter});
                }
            }
        }
        // Only the rows built from map are saved, and the save is skipped when that comparison
        // produced no tables.
        if (diffDBMap.size() > 0) {
            DBSaveUtils.saveTable(diffDBMap);
        }

        // Indexes the saved rows by table name, "#" and ewblxh, so that row 3 of tableA becomes
        // key tableA#3. This lets each saved row replace its counterpart among the newly built
        // rows.
        Map<String, DynamicObject> temp = new HashMap<>();

        for (Map.Entry<String, DynamicObjectCollection> entry : diffDBMap.entrySet()) {
            for (DynamicObject d : entry.getValue()) {
                temp.put(entry.getKey() + "#" + d.getString("ewblxh"), d);
            }
        }
        Map<String, DynamicObjectCollection> returnMap = new HashMap<>(newDbMap.size());
        // The result has the same tables and rows as newDbMap. A row is swapped for the saved row
        // with the same table and ewblxh when one exists, otherwise the freshly built row is kept.
        for (Map.Entry<String, DynamicObjectCollection> entry : newDbMap.entrySet()) {
            DynamicObjectCollection valeus = new DynamicObjectCollection();
            for (DynamicObject d : entry.getValue()) {
                DynamicObject dd = temp.get(entry.getKey() + "#" + d.getString("ewblxh"));
                if (null != dd) {
                    valeus.add(dd);
                } else {
                    valeus.add(d);
                }
            }
            returnMap.put(entry.getKey(), valeus);
        }

        return returnMap;
    }

    /**
     * Query big detail data dynamic object.
     *
     * @param sbbId               the sbb id
     * @param bigDetailDataTable  the big detail data table
     * @return the dynamic object
     */
    public static DynamicObject queryBigDetailData(Long sbbId, String bigDetailDataTable) {
        // Loads id, sbbid, version and declaredata_tag for the sbbid. Returns the first match, or
        // null when there is none; any further matches are ignored.
        QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(bigDetailDataTable, "id,sbbid,version,declaredata_tag", new QFilter[]{qFilter}, null);
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * Query big detail id by sbb id long.
     *
     * @param sbbId               the sbb id
     * @param bigDetailDataTable the big detail data table
     * @return the long
     */
    public static Long queryBigDetailIdBySbbId(Long sbbId, String bigDetailDataTable) {
        // Same lookup but loads only the id. Null means no record exists yet, and
        // saveLargeTextData uses that to choose insert over update.
        QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(bigDetailDataTable, "id", new QFilter[]{qFilter}, null);
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects[0].getLong("id");
        }
        return null;
    }
}
