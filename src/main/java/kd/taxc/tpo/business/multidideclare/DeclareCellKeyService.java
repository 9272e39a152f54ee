/*
 * Parses and rebuilds cell keys of the form row#col or row#index#col, where the text before the
 * first '#' is the row member, the text after the last '#' is the column member, and any text
 * between them is parsed as an integer index. Keys are split by searching for the first and last
 * separator. matchDynamicRow parses a key with getMembersByCellKey and passes the result to
 * matchDynamicRowByMembers. That method compares each model's dynamic row number, cut down by
 * getRowMemberByDynamicRowNo, with the row or column member. The class holds no state apart from
 * its logger.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

/**
 * 多维申报cellKey相关操作
 */
public class DeclareCellKeyService {

	private static Log logger = LogFactory.getLog(DeclareCellKeyService.class);

	/**
	 * Separator between the row member, the optional index and the column member.
	 */
	private static final String SPLIT_STRING = "#";

	/**
	 * 解析cellKey获取维度成员
	 * @param cellKey
	 * @return
	 */
	public static DeclareCellKeyVo getMembersByCellKey(String cellKey){
		DeclareCellKeyVo cellKeyVo = new DeclareCellKeyVo();
		if (StringUtil.isBlank(cellKey) || !cellKey.contains(SPLIT_STRING)) {
			return cellKeyVo;
		}
		// For "A#3#B", firstIndex is 1 and lastIndex is 3, giving row "A", column "B" and index 3;
		// for "A#B", both indexes are 1 and no index is set.
		int firstIndex = cellKey.indexOf(SPLIT_STRING);
		int lastIndex = cellKey.lastIndexOf(SPLIT_STRING);
		String rowMember = cellKey.substring(0,firstIndex);
		String colMember = cellKey.substring(lastIndex+1);
		cellKeyVo.setRowMember(rowMember);
		cellKeyVo.setColMember(colMember);
		// 索引位置不同说明动态维度有值
		if (firstIndex != lastIndex){
			try {
				// A middle part that is not an integer, such as "A#x#B" or "A#1#2#B", is logged
				// and leaves the index unset while row and column stay filled.
				int cellIndex = Integer.parseInt(cellKey.substring(firstIndex + 1, lastIndex));
				cellKeyVo.setIndex(cellIndex);
			}catch (NumberFormatException e){
				logger.error("key格式不规范！无法解析出index！"+cellKey);
			}
		}
		return cellKeyVo;
	}

	/**
	 * 获取cellKey中的行主键
	 */
	public static String getRowMemberByCellKey(String cellKey){
		if (StringUtil.isBlank(cellKey) || !cellKey.contains(SPLIT_STRING)) {
			// A blank key or a key with no separator comes back unchanged.
			return cellKey;
		}
		int firstIndex = cellKey.indexOf(SPLIT_STRING);
		return cellKey.substring(0, firstIndex);
	}

	/**
	 * 匹配cellkey一致性
	 * @param cellKeys
	 * @return
	 */
	public static boolean isSameRow(String... cellKeys) {
		// Keys are compared in adjacent pairs, so with fewer than two keys the result is true. A
		// key without '#' uses the whole key as its row member.
		for (int i = 1; i < cellKeys.length; i++) {
			String cellKey = cellKeys[i-1];
			int firstIndex = cellKey.indexOf(SPLIT_STRING);
			int lastIndex = cellKey.lastIndexOf(SPLIT_STRING);
			String rowMember = firstIndex < 0 ? cellKey : cellKey.substring(0,firstIndex);
			String cellKeyNext = cellKeys[i];
			int firstIndexNext = cellKeyNext.indexOf(SPLIT_STRING);
			int lastIndexNext = cellKeyNext.lastIndexOf(SPLIT_STRING);
			String rowMemberNext = firstIndexNext < 0 ? cellKeyNext : cellKeyNext.substring(0,firstIndexNext);
			if (!rowMember.equals(rowMemberNext)) {
				return false;
			}
			// A key with an index never matches a key without one, even when their row members are
			// equal.
			if ((firstIndex == lastIndex && firstIndexNext != lastIndexNext)
					|| (firstIndex != lastIndex && firstIndexNext == lastIndexNext)){
				return false;
			}
			if (firstIndex != lastIndex && firstIndexNext != lastIndexNext){
				try {
					// Indexes are compared as numbers, so "A#01#B" and "A#1#B" count as the same
					// row; column members are never compared.
					int cellIndex =Integer.parseInt(cellKey.substring(firstIndex+1,lastIndex));
					int cellIndexNext =Integer.parseInt(cellKeyNext.substring(firstIndexNext+1,lastIndexNext));
					if (cellIndex != cellIndexNext) {
						return false;
					}
				}catch (NumberFormatException e){
					logger.error("key格式不规范！无法解析出index！");
					// An index that cannot be parsed ends the check with false.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 根据行序号生成新的cellKey
	 * @param cellKey
	 * @param rowIndex
	 * @return
	 */
	public static String newCellKeyByRowIndex(String cellKey,int rowIndex){
		if (StringUtil.isBlank(cellKey) || !cellKey.contains(SPLIT_STRING)) {
			return cellKey;
		}
		int firstIndex = cellKey.indexOf(SPLIT_STRING);
		int lastIndex = cellKey.lastIndexOf(SPLIT_STRING);
		String rowMember = cellKey.substring(0,firstIndex);
		String colMember = cellKey.substring(lastIndex+1);
		// Any existing index is replaced, so ("A#3#B", 5) and ("A#B", 5) both give "A#5#B".
		return new StringBuilder(rowMember).append(SPLIT_STRING).append(rowIndex).append(SPLIT_STRING).append(colMember).toString();
	}

	/**
	 * 切点匹配
	 * @param list
	 * @param cellKey
	 * @return
	 */
	public static DynamicRowModel matchDynamicRow(List<DynamicRowModel> list, String cellKey) {
		if (CollectionUtils.isEmpty(list)||StringUtil.isBlank(cellKey)) {
			return null;
		}
		DeclareCellKeyVo cellKeyVo = getMembersByCellKey(cellKey);
		return matchDynamicRowByMembers(list,cellKeyVo);
	}

	/**
	 * 切点匹配
	 * @param list
	 * @param cellKeyVo
	 * @return
	 */
	public static DynamicRowModel matchDynamicRowByMembers(List<DynamicRowModel> list, DeclareCellKeyVo cellKeyVo) {
		if (CollectionUtils.isEmpty(list)||cellKeyVo==null) {
			return null;
		}
		for(DynamicRowModel rowModel : list){
			String dynRowNo = rowModel.getDynRowNo();
			String dynRowMatchKey = getRowMemberByDynamicRowNo(dynRowNo);
			// 根据是否动态列区分行列
			String rowMember = rowModel.isDynamicCol() ? cellKeyVo.getColMember() : cellKeyVo.getRowMember();
			int startRow = rowModel.getStartRow();
			// 主维度值匹配
			if (rowMember.equals(dynRowMatchKey)){
				// dynamicRow中无值，说明是动态维度新数据，直接匹配；dynamicRow有值，说明数据保存过，匹配数据行序号是否大于起始切点
				int rowIndex = cellKeyVo.getIndex();
				// With startRow 4, index 5 matches and index 2 does not, while index 0 always
				// matches; the first model in list order that passes is returned.
				if (rowIndex == 0 || rowIndex >= startRow){
					return rowModel;
				}
			}
		}
		// Null means no model matched by member and start row.
		return null;
	}

	/**
	 * 获取维度动态科目主键
	 * @param dynamicRowNo
	 * @return
	 */
	public static String getRowMemberByDynamicRowNo(String dynamicRowNo){
		// A whitespace-only value is not empty, so it is returned unchanged here, unlike the blank
		// checks used for cell keys.
		if (StringUtil.isEmpty(dynamicRowNo) || !dynamicRowNo.contains(SPLIT_STRING)) {
			return dynamicRowNo;
		}
		int firstIndex = dynamicRowNo.indexOf(SPLIT_STRING);
		return dynamicRowNo.substring(0, firstIndex);
	}

}
