/*
 * Classifies the field keys of a policy-article form by the kind of value each holds, and collects
 * an id together with all of its descendant ids from a flat list of tag rows. The lookup table is
 * read-only. The tree walk fills a set that the caller supplies and owns, so one set can gather
 * the results of several calls.
 */
package kd.taxc.tpo.common.utils.tctf;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
* @desc 规范政策文章 辅助转换类
 */
public class ArticleFacility {


    /**
     * Read-only after class loading, so any put on it throws UnsupportedOperationException. Six
     * keys map to "tags", two to "text" and three to "date". The keys "effecttype" and
     * "taxincentives" each map to their own name.
     */
    public static Map<String, String> map = Collections .unmodifiableMap(new HashMap<String , String>(){{
        put("organ", "tags") ;
        put("filetypes", "tags") ;
        put("taxtypes", "tags") ;
        put("areas", "tags") ;
        put("industries", "tags") ;
        put("others", "tags") ;
        put("issuednum", "text") ;
        put("source", "text") ;
        put("effecttype", "effecttype") ;
        put("taxincentives", "taxincentives") ;
        put("releasedate", "date") ;
        put("effectdate", "date") ;
        put("expdate", "date") ;
    }}) ;

    public static final String EDIT_BATCH = "editbatch";


    /**
     * 获取id的所有子级和自己
     * @param id 上级id
     * @param taxTagsTree 标签树
     * @param result 结果集合
     */
    public static void getChildIdsIncludeSelf(Long id, List<DynamicObject> taxTagsTree , Set<Long> result){
        // On an empty or null tree the method returns before adding id, so even the id itself is
        // missing from the result.
        if(CollectionUtils.isEmpty(taxTagsTree)){
            return;
        }
        result.add(id);
        // Each call scans the whole list for rows whose "parent" equals id. For rows (1, parent
        // 0), (2, parent 1) and (3, parent 2), a call with 1 yields {1, 2, 3}. A null id throws.
        // Parent links must form a tree, because any cycle would recurse forever.
        List<DynamicObject> childs = taxTagsTree.stream().filter(m -> id.compareTo(m.getLong("parent")) == 0).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(childs)){
            return;
        }
        for(DynamicObject other : childs){
            long parent = other.getLong("id");
            // The child id is added here and again as "self" by the recursive call. The Set drops
            // the repeat.
            result.add(parent);
            getChildIdsIncludeSelf(parent,taxTagsTree,result);
        }
    }
}
