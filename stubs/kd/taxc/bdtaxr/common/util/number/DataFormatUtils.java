// Stand-in for the base module's DataFormatUtils: only what the project calls, written from its callers.
// A stored cell value as shown, by the cell's field description:
// - number types ("decimal", "integer", "amount"; any case): with a format (formatStr, else format)
//   read as a java.text.DecimalFormat pattern such as "#0.00" or "#,##0.00", rounding half up; an
//   integer without a format is rounded to a whole number; "%" (percent cells) and an absent
//   format leave the value as stored;
// - "date": re-written in the field's date format (formatStr, else format) when it has one;
// - anything else, a null field, a blank value, or a value that does not read as its type: unchanged.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public final class DataFormatUtils {
    private DataFormatUtils() {
    }

    public static String dataFormatByFieldType(String value, EntityField field) {
        if (field == null || value == null || value.trim().isEmpty() || field.getFieldType() == null) {
            return value;
        }
        String type = field.getFieldType().trim().toLowerCase();
        String format = field.getFormatStr() != null && !field.getFormatStr().trim().isEmpty() ? field.getFormatStr() : field.getFormat();
        boolean hasFormat = format != null && !format.trim().isEmpty();
        if ("decimal".equals(type) || "integer".equals(type) || "amount".equals(type)) {
            BigDecimal number;
            try {
                number = new BigDecimal(value.trim().replace(",", ""));
            } catch (NumberFormatException e) {
                return value;
            }
            if (hasFormat && !"%".equals(format.trim())) {
                try {
                    DecimalFormat decimalFormat = new DecimalFormat(format.trim());
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(number);
                } catch (IllegalArgumentException e) {
                    return value;
                }
            }
            if (!hasFormat && "integer".equals(type)) {
                return number.setScale(0, RoundingMode.HALF_UP).toPlainString();
            }
            return value;
        }
        if ("date".equals(type) && hasFormat) {
            try {
                Date date = DateUtils.stringToDate(value);
                return DateUtils.format(date, format.trim());
            } catch (IllegalArgumentException e) {
                return value;
            }
        }
        return value;
    }
}
