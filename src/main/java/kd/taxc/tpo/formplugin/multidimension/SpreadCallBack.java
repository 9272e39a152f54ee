package kd.taxc.tpo.formplugin.multidimension;

import java.util.Map;

/**
 * A plugin that takes the spread's cell selection itself: MulDiSpreadDataModel hands it the
 * resolved cell information (with the spread event under "SpreadEvent") instead of the template
 * editor's own path.
 */
public interface SpreadCallBack {

    /**
     * 电子表格选中单元格回调
     * @param params 单元格解析信息
     */
    void selectedCallBack(Map<String, Object> params);
}
