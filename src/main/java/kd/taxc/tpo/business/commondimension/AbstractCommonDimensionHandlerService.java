/*
 * Base handler for one common dimension type: each subclass supplies a type code, and every check
 * looks up its rules in CommonDimensionHandlerEnum by that code. preCheck runs
 * preCheckForSelectDimensionMember, which pairs the configured error text with the outcome of
 * checkSingleDimensionType. When that check fails, preCheck shows the text on the view.
 * afterChangeDimensionMember clears the member rows that the enum marks for removal. The map-based
 * getDimensionMemberFilters turns selected members into IN filters for subclasses that narrow
 * lookups.
 */
package kd.taxc.tpo.business.commondimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tpo.common.constant.CommonDimensionPreCheckResult;
import kd.taxc.tpo.common.enums.CommonDimensionHandlerEnum;

/**
 * 同名不同维度类型，需子类实现getCommonDimensionType获取需实现的同名不同维度类型，如果不需要过滤，请继承后直接使用
 *
 */
public abstract class AbstractCommonDimensionHandlerService implements CommonDimensionHandlerService{

    @Override
    public boolean preCheck(DynamicObjectCollection dimensionEntry, IFormView view){
        // 前置维度校验不通过时提示错误
        if(!preCheckForSelectDimensionMember(dimensionEntry).isSuccess()){
            // The check runs a second time here only to get the message, which is the text
            // showMessageAfterCheck returns whether or not the check passed.
            view.showErrorNotification(preCheckForSelectDimensionMember(dimensionEntry).getMessage());
            return false;
        }
        return true;
    }

    /**
     * 单字典维度校验前的前置校验（单维度表单选择成员校验）
     * @param dimensionEntry 维度分录
     */
    @Override
    public CommonDimensionPreCheckResult preCheckForSelectDimensionMember(DynamicObjectCollection dimensionEntry) {
        return new CommonDimensionPreCheckResult(showMessageAfterCheck(), checkSingleDimensionType(dimensionEntry));
    }

    /**
     * 前置校验的错误提示内容
     */
    public String showMessageAfterCheck(){
        CommonDimensionHandlerEnum enumByCommonDimensionType = CommonDimensionHandlerEnum.getEnumByCommonDimensionType(getCommonDimensionType());
        if (enumByCommonDimensionType != null) {
            return enumByCommonDimensionType.getErrorMessage();
        }
        // Reached when the subclass code has no enum entry; checkSingleDimensionType then also
        // fails, so this is the text preCheck shows.
        return ResManager.loadKDString("维度选择异常。", "AbstractCommonDimensionHandlerService_0", "taxc-tpo");
    }

    @Override
    public List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType){
        // By default no filters are added; subclasses override this to pass a type-to-field map to
        // the overload below.
        return new ArrayList<>();
    }

    @Override
    public DynamicObjectCollection afterChangeDimensionMember(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType, IFormView view){
        CommonDimensionHandlerEnum enumByCommonDimensionType = CommonDimensionHandlerEnum.getEnumByCommonDimensionType(getCommonDimensionType());
        if(enumByCommonDimensionType == null){
            return dimensionEntry;
        }
        List<String> deleteDimensionsAfterChange = enumByCommonDimensionType.getDeleteDimensionsAfterChange();
        for (int i = 0; i < dimensionEntry.size(); i++) {
            DynamicObject dimensionType = (DynamicObject) dimensionEntry.get(i);
            // Rows with no dimension type are skipped. For a listed type, the member subentry is
            // emptied and the form's dimensionmember value at the same row index is cleared, so
            // the entry order must match the model's rows.
            if( dimensionType.getDynamicObject("dimensiontype") != null && deleteDimensionsAfterChange.contains(dimensionType.getDynamicObject("dimensiontype").getString("number"))){
                dimensionType.getDynamicObjectCollection("dimensionsubentry").clear();
                view.getModel().setValue("dimensionmember", null, i);
            }
        }
        return dimensionEntry;
    }

    /**
     * 校验维度
     */
    public boolean checkSingleDimensionType(DynamicObjectCollection dimensionEntry) {
        // 配置维度类型
        CommonDimensionHandlerEnum enumByCommonDimensionType = CommonDimensionHandlerEnum.getEnumByCommonDimensionType(getCommonDimensionType());
        if(enumByCommonDimensionType == null){
            // Without an enum entry for the subclass code, the check always fails.
            return false;
        }
        // Blank rows are left out of the check; the caller's entry is not changed.
        List<DynamicObject> countryDimensionTypes = dimensionEntry.stream().filter(dimensionType -> dimensionType.getDynamicObject("dimensiontype") != null).filter(dimensionType -> enumByCommonDimensionType.getPreRequiredDimensionTypes().contains(dimensionType.getDynamicObject("dimensiontype").getString("number"))).collect(Collectors.toList());
        // 小于配置维度数量
        if(countryDimensionTypes.size() < enumByCommonDimensionType.getPreRequiredDimensionTypes().size()){
            // This counts rows, not distinct types. With required [bd_country, bd_taxcategory], a
            // single bd_country row gives 1 < 2 and fails, but two bd_country rows pass this step.
            return false;
        }
        // 是否存在分录
        for(DynamicObject countryDimensionType : countryDimensionTypes){
            // Every matching row must also hold at least one member in its subentry.
            boolean checkResult = countryDimensionType != null && !CollectionUtils.isEmpty( countryDimensionType.getDynamicObjectCollection("dimensionsubentry")) ;
            if(!checkResult){
                return false;
            }
        }
        return true;
    }

    public List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, Map<String, String> filterKeyMap){
        List<QFilter> filters = new ArrayList<>(10);
        filterKeyMap.forEach((key, value) -> {
            // Each key is a dimension type number and each value is the queried field. Only the
            // first row of that type counts, and a type with no row adds no filter.
            DynamicObject countryDimensionType = dimensionEntry.stream().filter(dimensionType -> dimensionType.getDynamicObject("dimensiontype") != null).filter(dimensionType -> key.equals(dimensionType.getDynamicObject("dimensiontype").getString("number"))).findFirst().orElse(null);
            // 遍历分录
            if(countryDimensionType != null){
                DynamicObjectCollection countryDimensionMembers = countryDimensionType.getDynamicObjectCollection("dimensionsubentry");
                // memberid is parsed with Long.valueOf, so a non-numeric value throws. For
                // example, key bd_country with value countryid.id and members "1" and "2" yields
                // countryid.id in [1, 2].
                List<Long> countryDimensionMemberIds = countryDimensionMembers.stream().map(dynamicObject -> Long.valueOf(dynamicObject.getString("memberid"))).collect(Collectors.toList());
                filters.add(new QFilter(value, "in", countryDimensionMemberIds));
            }
        });
        return filters;
    }

    /**
     * The code returned here is the key for every CommonDimensionHandlerEnum lookup in this class.
     */
    @Override
    public abstract String getCommonDimensionType();
}
