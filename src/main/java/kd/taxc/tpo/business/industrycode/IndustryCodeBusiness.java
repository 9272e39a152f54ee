/*
 * Looks up the taxation system in force for one or more countries by querying bd_taxationsys
 * records that are enabled and whose active date has passed, with an expiry date that is either
 * absent or not yet reached. The single-country lookup takes a country id and returns the id of
 * the first match, with the query ordered by issystem descending. The multi-country lookup takes
 * country numbers, loads full records and keeps one record per country number, letting a record
 * with issystem "1" replace a record already kept for that country. Both methods build the same
 * filters independently and share no state.
 */
package kd.taxc.tpo.business.industrycode;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class IndustryCodeBusiness {
    /**
     * 根据国家id查找对应税制
     * @param countryId
     * @return
     */
    public static Long findTaxationSysByCountryId(Long countryId){
        Long taxationsysId = null;
        QFilter countryIdFilter = new QFilter("countryid", "=", countryId);
        //启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //生效日期和失效日期
        QFilter dateFilter = QFilter.isNotNull("expdate").and("activedate", "<=",new Date()).and("expdate", ">=", new Date());
        // Covers systems with no expiry date; OR-ing it with the bounded window accepts either
        // kind of record.
        QFilter datefilter1 = QFilter.isNull("expdate").and("activedate", "<=", new Date());

        DynamicObjectCollection  collection = QueryServiceHelper.query("bd_taxationsys","id",new QFilter[]{countryIdFilter,enableFilter,dateFilter.or(datefilter1)},"issystem desc");
        if(collection.size()>0){
            //找到启用状态的税制根据是否是系统内置字段排序后取第一条
            taxationsysId = collection.get(0).getLong("id");
        }
        // Stays null when no enabled system is in force for the country, so callers must handle
        // null.
        return taxationsysId;
    }

    /**
     * 根据国家编码集合查找对应的税制
     * @param countryNumbers
     * @return
     */
    public static Map<String,DynamicObject> findTaxationSysByCountryNumber(List<String> countryNumbers){
        Map<String,DynamicObject> countrytaxationsysIdMap = new HashMap<String, DynamicObject>();
        QFilter countryIdFilter = new QFilter("countryid.number", "in", countryNumbers);
        //启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //生效日期和失效日期
        QFilter dateFilter = QFilter.isNotNull("expdate").and("activedate", "<=",new Date()).and("expdate", ">=", new Date());
        QFilter datefilter1 = QFilter.isNull("expdate").and("activedate", "<=", new Date());
        DynamicObject[] collection = BusinessDataServiceHelper.load("bd_taxationsys","id,name,number,countryid,issystem",new QFilter[]{countryIdFilter,enableFilter,dateFilter.or(datefilter1)},"issystem desc");
        if(collection.length>0){
            for(DynamicObject row : collection) {
                //找到启用状态的税制，如果有多个税制启用，那么优先取系统内置
                if(!countrytaxationsysIdMap.containsKey(row.getString("countryid.number"))){
                    // The first row seen for a country is kept, whatever its issystem value.
                    countrytaxationsysIdMap.put(row.getString("countryid.number"), row);
                }else if(countrytaxationsysIdMap.containsKey(row.getString("countryid.number")) && row.getString("issystem").equals("1")){
                    countrytaxationsysIdMap.put(row.getString("countryid.number"), row);
                }
            }
        }
        // Countries with no matching system have no key, and the map is empty when nothing
        // matches.
        return countrytaxationsysIdMap;
    }

}
