/*
 * Base for output generators: it keeps the report config and an optional app folder, and gives
 * subclasses a lazily opened template stream. The template named in the config is copied from the
 * public report templates folder, under the app folder when one is set, to a local file that
 * closeTemplate later closes and deletes. initialize must run before getTemplateStream, and
 * setAppFolder must run before the first call for it to take effect.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ServerFileAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class OutputGenerator {
    private ReportConfig _outgenCfg;
    private String _appFolder;
    private InputStream _templateStream;
    private File templateFile;

    public void setAppFolder(String appFolder) {
        _appFolder = appFolder;
    }

    public void initialize(ReportConfig outgenCfg) {
        _outgenCfg = outgenCfg;
    }
    
    public ReportConfig getConfig() {
        return _outgenCfg;
    }

    public abstract void generate(IOutputGeneratorData data, 
                                  OutputStream out) throws IOException;

    public IOutputGeneratorData getData(String dataName){
        return null;
    }
    
    protected InputStream getTemplateStream() throws IOException {
        // When the templates folder setting is null, nothing is opened, so this returns null and a
        // later call tries again.
        if (_templateStream == null){
        	 getFileFromDav(_outgenCfg.getTemplate());
        }
        return _templateStream;
    }
    
    protected void closeTemplate() throws IOException {
        if (_templateStream != null){
            _templateStream.close();
            _templateStream = null;
        	// Removes the local copy made by getFileFromDav once its stream is closed.
        	templateFile.delete();
        }
    }
    
    private void getFileFromDav(String fileName) throws FileNotFoundException{
        String dir = AppSettings.getPublicReportTemplatesDir();
        if (dir != null) {
            if (_appFolder != null){
                    dir += File.separator + _appFolder;
            }
            
            ServerFileAccessor accessor = new ServerFileAccessor(dir);
        	templateFile = accessor.copyServerTierFileToMidTier(fileName);
        	_templateStream = new FileInputStream(templateFile);
        }
    }
    
}
