package kd.taxc.tpo.business.commondimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.common.constant.CommonDimensionPreCheckResult;

/**
 * 同名不同维度类型处理服务接口
 *
 */
public interface CommonDimensionHandlerService {

    /**
     * 前置校验
     *
     * 校验维度分录是否符合同名不同维度中配置的前置校验，不符合时提示错误
     *
     * @param dimensionEntry 维度分录
     * @param view 视图
     */
    boolean preCheck(DynamicObjectCollection dimensionEntry, IFormView view);

    /**
     * 获取同名不同维度配置的对应维度类型编码
     *
     * @return 维度类型编码
     */
    String getCommonDimensionType();


    /**
     * 单字典维度校验前的前置校验（单维度表单选择成员校验）
     *
     * @param dimensionEntry 维度分录
     * @return 校验结果
     */
    CommonDimensionPreCheckResult preCheckForSelectDimensionMember(DynamicObjectCollection dimensionEntry);

    /**
     * 获取维度成员字典字段的前置查询过滤条件（多级维度、联动维度等）
     *
     * @param dimensionEntry 维度分录
     * @param commonDimensionType 同名不同维度类型
     * @return 过滤条件
     */
    List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType);


    /**
     * 维度成员字段修改后，处理其他字段（多级维度、联动维度等）
     *
     * @param dimensionEntry 维度分录
     * @param commonDimensionType 同名不同维度类型
     * @param view 视图
     * @return 维度分录
     */
    DynamicObjectCollection afterChangeDimensionMember(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType, IFormView view);
}
