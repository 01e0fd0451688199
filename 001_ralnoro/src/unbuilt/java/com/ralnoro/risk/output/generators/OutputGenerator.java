/*
 * Base for report generators. It holds the report configuration set by initialize and an optional
 * application folder, and opens the configured template lazily from the directory named in the
 * report.templates.dir system property. Subclasses call getTemplateStream while generating and
 * closeTemplate afterwards; closing drops the cached stream, so the next call reopens the
 * template.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportConfig;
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

    public void setAppFolder(String appFolder) {
        _appFolder = appFolder;
    }

    public void initialize(ReportConfig outgenCfg) {
        this._outgenCfg = outgenCfg;
    }
    
    public ReportConfig getConfig() {
        return _outgenCfg;
    }

    public abstract void generate(IOutputGeneratorData data, OutputStream out) throws IOException;
    
    /**
     * Returns null here, so no named data is offered.
     */
    public IOutputGeneratorData getData(String dataName) {
        return null;
    }

    protected
    InputStream getTemplateStream() throws IOException {
        if (_templateStream == null) {
            _templateStream = getFileFromDav(_outgenCfg.getTemplate());
        }
        return _templateStream;
    }
    
    protected
    void closeTemplate() throws IOException {
        if (_templateStream != null) {
            _templateStream.close();
            _templateStream = null;
        }
    }

    protected
    InputStream getFileFromDav(String fileName) throws FileNotFoundException {
        InputStream stream = null;
        // Without this property no file is read and null is returned. When an application folder
        // is set, it is added as a subdirectory.
        String dir = System.getProperty("report.templates.dir"); 
        if (dir != null) {
            if (_appFolder != null)
                dir += File.separator + _appFolder;
            ServerFileAccessor accessor = new ServerFileAccessor(dir);
            // The template is copied to a local file, and the stream reads from that copy.
            File tempFile = accessor.copyServerTierFileToMidTier(fileName);
            stream = new FileInputStream(tempFile);
        }
        return stream;
    }
}
