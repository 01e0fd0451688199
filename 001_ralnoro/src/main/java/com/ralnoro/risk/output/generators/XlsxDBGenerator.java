/*
 * Loads the report map named by the configuration's report map key from the reportConfigService
 * bean, installs an iterator over that single map, and then runs the parent's spreadsheet
 * generation. The service is looked up from the application context on every call.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.util.AppSpringContext;

import java.io.IOException;
import java.io.OutputStream;

public class XlsxDBGenerator extends XlsxGenerator {
    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        IReportConfigService configSvc = (IReportConfigService)AppSpringContext.getApplicationContext().getBean("reportConfigService");

        ReportMap reportMap = configSvc.getReportMap(getConfig().getReportMapKey());

        setReportMapIterator(new ReportMapIterator(reportMap));

        super.generate(data, out);
    }
}
