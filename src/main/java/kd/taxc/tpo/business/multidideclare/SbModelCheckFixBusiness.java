/*
 * Static entry point that hands sheet check-and-fix options to SbModelCheckFixService and returns
 * its result list.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.SheetCheckFixDto;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixOptions;

public class SbModelCheckFixBusiness {
	
	public static List<SheetCheckFixDto> checkFix(SheetCheckFixOptions options) {
		return SbModelCheckFixService.checkFix(options);
	}
	
}
