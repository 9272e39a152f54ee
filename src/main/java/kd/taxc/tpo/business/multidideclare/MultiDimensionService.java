/*
 * Builds the dimension set that selects a declaration report for a request.
 * getDeclareReportDimension looks up the template type record by its number and reads that type's
 * dimensions. It narrows any enabled-language dimension to a single language, then appends
 * dimensions derived from the taxpayer's master data. Master-data dimensions are gathered only
 * when the template type's bd_taxcategory dimension contains the enterprise income tax category
 * id. They are read from the organization's first enterprise income tax main record and from its
 * organization group setting valid within the declaration period. Each helper returns a fresh
 * DimensionCollectionVo, which the caller merges with addAll.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.constant.tpo.DimensionMasterDataConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;

import org.apache.commons.collections.CollectionUtils;

public class MultiDimensionService {

    /**
     * Template type dimensions are added before master-data dimensions, so their order in the
     * result follows that sequence.
     */
    public static DimensionCollectionVo getDeclareReportDimension(DeclareRequestModel requestModel) {
        DimensionCollectionVo result = new DimensionCollectionVo();
        //1.模板类型获取维度
        DynamicObject templateType = QueryServiceHelper.queryOne("tpo_template_type", "id", new QFilter[]{new QFilter("number", "=", requestModel.getTemplateType())});
        // When no template type record matches the number, a null id is passed to the dimension
        // lookup instead of stopping here.
        DimensionCollectionVo tempalteTypeDimension = DimensionMemberBusiness.getDimensionByEntityNumberAndId("tpo_template_type", templateType == null ? null : templateType.get("id"));
        if (tempalteTypeDimension != null) {
            result.addAll(handleTemplateTypeLanguageDimension(tempalteTypeDimension));
        }

        // 2.主数据维度
        DimensionCollectionVo masterDataDimension = getMasterDataDimension(requestModel, tempalteTypeDimension);
        if (tempalteTypeDimension != null) {
            result.addAll(masterDataDimension);
        }
        return result;
    }



    /**
     * 处理模板类型语言维度
     * 模板类型如果生效多个语言，则优先取当前语言，如果没有，则取英文，
     * 都没有取第一个
     * @param templateTypeDimension
     * @return
     */
    public static DimensionCollectionVo handleTemplateTypeLanguageDimension(DimensionCollectionVo templateTypeDimension){

        // The id map is keyed by dimension type. If there is no language entry or it is empty, the
        // very same input object is returned unchanged.
        List<Object> objects = templateTypeDimension.getDimensionIdMap().get("inte_enabledlanguage");
        if(CollectionUtils.isEmpty(objects)){
            return templateTypeDimension;
        }

        List<DimensionVo> dimensions = templateTypeDimension.getDimensions();
        List<DimensionVo> languageDimensions=new ArrayList<>();
        // Iterator removal strips every enabled-language dimension out of the list returned by
        // getDimensions while walking it; exactly one language dimension is added back on each
        // path below.
        for (Iterator<DimensionVo> iterator = dimensions.iterator(); iterator.hasNext(); ) {
            DimensionVo dimensionVo = iterator.next();
            if(dimensionVo.getDimensionType().equals("inte_enabledlanguage")){
                languageDimensions.add(dimensionVo);
                iterator.remove();
            }
        }

        // The current request language's string form is used as the enabled-language number to
        // look up. Its id is chosen only if it is also among the template type's language ids.
        String number= RequestContext.get().getLang().toString();
        //查看对应语言是否在templateTypeDimension中，如果在则取对应语言 ，否则取英语，或者第一个
        DynamicObject languageObject = QueryServiceHelper.queryOne("inte_enabledlanguage", "id", new QFilter[]{new QFilter("number", "=",number)});
        if(languageObject!=null&&objects.contains(languageObject.get("id"))){
            // A new dimension holding only the matched id replaces the removed ones, so the result
            // carries a single language member.
            dimensions.add(new DimensionVo("inte_enabledlanguage", "",
                    Stream.of(languageObject.get("id")).collect(Collectors.toList())));
            return new DimensionCollectionVo(dimensions);
        }

        // English is the second choice. Example: the template enables ids [A, B], the current
        // language resolves to C, and English resolves to B, so B is chosen.
        DynamicObject englishLanguageObject = QueryServiceHelper.queryOne("inte_enabledlanguage", "id", new QFilter[]{new QFilter("number", "=",Lang.en_US.toString())});
        if(englishLanguageObject!=null&&objects.contains(englishLanguageObject.get("id"))){
            dimensions.add(new DimensionVo("inte_enabledlanguage", "",
                    Stream.of(englishLanguageObject.get("id")).collect(Collectors.toList())));
            return new DimensionCollectionVo(dimensions);
        }

        // As a last resort, the first removed language dimension is reused with its members cut
        // down to the first enabled id. For example, members [A, B] become [A].
        DimensionVo languageDimension = languageDimensions.get(0);
        languageDimension.setDimensionMember(Stream.of(objects.get(0)).collect(Collectors.toList()));
        dimensions.add(languageDimension);

        return new DimensionCollectionVo(dimensions);
    }

    
    
    /**
     * 基础数据基本信息获取维度
     * @param requestModel
     * @param templateTypeDimension
     * @return
     */
    private static DimensionCollectionVo getMasterDataDimension(DeclareRequestModel requestModel, DimensionCollectionVo templateTypeDimension) {
        DimensionCollectionVo  dimensionCollectionVo = new DimensionCollectionVo();

        // Null or empty template dimensions yield an empty collection rather than null.
        if (templateTypeDimension == null || templateTypeDimension.isEmpty()) return dimensionCollectionVo;

        List<Object> taxTypeList = templateTypeDimension.getDimensionIdMap().get("bd_taxcategory");


        // Only the enterprise income tax category produces master-data dimensions; any other
        // category list gives an empty collection.
        if (EmptyCheckUtils.isNotEmpty(taxTypeList) && taxTypeList.contains(DimensionMasterDataConstant.TAXCATEGORY_QYSDS_ID)) {

           DimensionCollectionVo qysdsDimension = getQysdsDimension(requestModel, templateTypeDimension);

           dimensionCollectionVo.addAll(qysdsDimension);

        }

        return dimensionCollectionVo;
    }

    /**
     * 纳税人资质锁定的维度
     * @param requestModel
     * @param templateTypeDimension
     * @return
     */
    private static DimensionCollectionVo getQysdsDimension(DeclareRequestModel requestModel, DimensionCollectionVo templateTypeDimension) {

        // skssqq and skssqz are parsed into the period start and end, and these dates are used
        // only for the organization group query below.
        Long orgId = requestModel.getOrgId();
        // 取申报主体涉及企业所得税的数据
        String taxType = TaxcMainConstant.TAXTYPE_QYSDS;
        // 所属申报期开始时间
        Date startDate = DateUtils.stringToDate(requestModel.getSkssqq());
        // 所属申报期结束时间
        Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());

        List<DimensionVo> dimensionVoList = new ArrayList<>(10);

        DimensionVo hzfsDimension = null;
        // 基本信息是多个时只取第一个
        TaxResult<List<DynamicObject>> taxMainResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(orgId));

        // When several main records exist, only the first is used. A failed or empty result skips
        // the jmqy, zsfs and zzlx dimensions but still goes on to the summary-method lookup.
        if (taxMainResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxMainResult.getData())) {

            DynamicObject taxMain = taxMainResult.getData().get(0);


            // 企业所得税税种分录

            DynamicObject taxTypeEntry = taxMain.getDynamicObjectCollection("categoryentryentity").stream()
                    .filter(e -> taxType.equals(e.getString("taxtype"))).findFirst().orElseGet(() -> null);

            // The entry is the first category row whose taxtype equals the income tax constant.
            // Without one, the resident type and levy type dimensions are left out.
            if (taxTypeEntry != null) {
                // 居民企业 jmqy_dimension
                String residenttype = taxTypeEntry.getString("residenttype");
                // The code is mapped to its dimension base data record. A dimension is added only
                // if the code resolves, and its single member is that record's id.
                Map<String, DynamicObject> jmyqMap = DimensionMemberBusiness.queryDimensionBaseDataMapByCodes("tpo_dimension_jmqy", Lists.newArrayList(residenttype));
                if (EmptyCheckUtils.isNotEmpty(jmyqMap) && null != jmyqMap.get(residenttype)) {
                    // 封装jmqy_dimension 注意只有一个值
                    dimensionVoList.add(new DimensionVo("tpo_dimension_jmqy", "", Lists.newArrayList(jmyqMap.get(residenttype).get("id"))));
                }
                // 征收方式 zsfs_dimension
                String levytype = taxTypeEntry.getString("levytype");
                Map<String, DynamicObject> levytypeMap = DimensionMemberBusiness.queryDimensionBaseDataMapByCodes("tpo_dimension_zsfs", Lists.newArrayList(levytype));
                if (EmptyCheckUtils.isNotEmpty(levytypeMap) && null != levytypeMap.get(levytype)) {
                    // 封装zsfs_dimension 注意只有一个值
                    dimensionVoList.add(new DimensionVo("tpo_dimension_zsfs", "", Lists.newArrayList(levytypeMap.get(levytype).get("id"))));
                }
            }

            // 资格类型 zzlx 多值
            DynamicObjectCollection apitudeentryentity = taxMain.getDynamicObjectCollection("apitudeentryentity");
            // Qualification codes are taken one per entry row. Codes that do not resolve are
            // dropped, so rows [a, b, c] with only a and c resolved give members [idA, idC].
            List<String> apitudetypes = apitudeentryentity.stream().map(v -> v.getString("apitudetype")).collect(Collectors.toList());
            if (EmptyCheckUtils.isNotEmpty(apitudetypes)) {
                Map<String, DynamicObject> apitudetypesMap = DimensionMemberBusiness.queryDimensionBaseDataMapByCodes("tpo_dimension_zzlx", apitudetypes);
                // 封装zzlx_dimension 多值
                if (EmptyCheckUtils.isNotEmpty(apitudetypesMap)) {
                    List<Object> memberIds = apitudetypes.stream().filter(v -> apitudetypesMap.get(v) != null).map(v -> apitudetypesMap.get(v).get("id")).collect(Collectors.toList());
                    if (EmptyCheckUtils.isNotEmpty(memberIds)) {
                        dimensionVoList.add(new DimensionVo("tpo_dimension_zzlx", "", memberIds));
                    }
                }

            }
        }
        // 汇总方式 从组织分组设置中取数据
        TaxResult<DynamicObjectCollection> orgGroupResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByOrgIdAndTaxTypeWithValidDate(orgId, taxType, startDate, endDate, "2");
        // Only the first group row is read, and its orgrow.kdqjyqylx code is resolved in the hzfs
        // dimension.
        if (orgGroupResult.isSuccess() && EmptyCheckUtils.isNotEmpty(orgGroupResult.getData()) ) {
            DynamicObject data = orgGroupResult.getData().get(0);
            String kdqjyqylx = data.getString("orgrow.kdqjyqylx");
            Map<String, DynamicObject> kdqjyqylxMap = DimensionMemberBusiness.queryDimensionBaseDataMapByCodes("tpo_dimension_hzfs", Lists.newArrayList(kdqjyqylx));
            if (EmptyCheckUtils.isNotEmpty(kdqjyqylxMap) && null != kdqjyqylxMap.get(kdqjyqylx)) {
                // 封装hzfs_dimension, 注意只有一个值
                hzfsDimension =new DimensionVo("tpo_dimension_hzfs", "", Lists.newArrayList(kdqjyqylxMap.get(kdqjyqylx).get("id")));
                dimensionVoList.add(hzfsDimension);
            }
        }

        // 赋予默认值 100
        if(hzfsDimension==null){
            // If the group gives no resolvable code, code "100" is tried instead. The hzfs
            // dimension thus comes from the group or from this code, or is left out if neither
            // resolves.
            String defaultHzfsCode="100";
            Map<String, DynamicObject> kdqjyqylxMap = DimensionMemberBusiness.queryDimensionBaseDataMapByCodes("tpo_dimension_hzfs", Lists.newArrayList(defaultHzfsCode));
            if (EmptyCheckUtils.isNotEmpty(kdqjyqylxMap) && null != kdqjyqylxMap.get(defaultHzfsCode)) {
                // 封装hzfs_dimension, 注意只有一个值
                hzfsDimension =new DimensionVo("tpo_dimension_hzfs", "", Lists.newArrayList(kdqjyqylxMap.get(defaultHzfsCode).get("id")));
                dimensionVoList.add(hzfsDimension);
            }
        }

        // Dimensions appear in the order jmqy, zsfs, zzlx, hzfs, each present only when it
        // resolved.
        return new DimensionCollectionVo(dimensionVoList);
    }

}
