/*
 * Serializable bean describing one file on the server (id, name, size and last-update time) for
 * Jackson 1 JSON output and input. The constructor or the setters fill the fields. The getters
 * annotated with JsonProperty give the JSON names id, name, size, timestamp and timestampString,
 * in that order, and getPath is kept out of JSON. timestampString is not stored; it is worked out
 * from the timestamp on each call.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * ignoreUnknown lets input carry fields that have no setter here, such as the timestampString this
 * class writes itself, without failing the read.
 */
@JsonSerialize
@JsonPropertyOrder({
    "id",
    "name",
    "size",
    "timestamp",
    "timestampString"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerFile implements Serializable
{
    private static final long serialVersionUID = -8232279993237119456L;

    public static final String SERVER_FILE_MEDIA_TYPE = "application/vnd.sas.stress.rest.server.file";

    private String fileId                = null;
    private String fileName              = null;
    private Timestamp  updated_dttm      = null;
    // Stays -1 when the no-argument constructor is used and setSize is never called.
    private long size                    = -1;
    // Has no JsonProperty name and is not in the property order, so Jackson writes it as
    // typelessSurrogatePath after the ordered properties.
    private String typelessSurrogatePath = null;
    private String path                  = null;

    public ServerFile()
    {
        super();
    }

    public ServerFile(String idIn, String nameIn, Timestamp timestampIn, long sizeIn)
    {
        super();
        fileId  = idIn;
        fileName    = nameIn;
        updated_dttm = timestampIn;
        size        = sizeIn;
    }

    @JsonProperty("id")
    public String getId()
    {
        return this.fileId;
    }

    public void setId (String idIn)
    {
        fileId = idIn;
    }

    @JsonProperty("name")
    public String getName()
    {
        return this.fileName;
    }

    public void setName (String nameIn)
    {
        fileName = nameIn;
    }

    @JsonProperty("timestamp")
    public Timestamp getUpdated_dttm()
    {
        return this.updated_dttm;
    }

    public void setUpdated_dttm (Timestamp timestampIn)
    {
        updated_dttm = timestampIn;
    }

    @JsonProperty("timestampString")
    public String getTimestampString()
    {
        // Gives null when no timestamp is set. Otherwise the millisecond value from getTime is
        // formatted by the commons headerTimestamp helper, so the string always matches the
        // current timestamp.
        String timestampString = null;
        if (updated_dttm != null)
        {
            timestampString = com.ralnoro.commons.rest.util.Timestamp.headerTimestamp(updated_dttm.getTime());
        }
        return timestampString;
    }

    @JsonProperty("size")
    public long getSize()
    {
        return this.size;
    }

    public void setSize (long sizeIn)
    {
        size = sizeIn;
    }

    public String getTypelessSurrogatePath()
    {
        return this.typelessSurrogatePath;
    }

    public void setTypelessSurrogatePath(String typelessSurrogatePathIn)
    {
        typelessSurrogatePath = typelessSurrogatePathIn;
    }

    /**
     * The full path of the server folder that holds the file.
     */
    @JsonIgnore
    public String getPath()
    {
        return this.path;
    }

    public void setPath(String pathIn)
    {
        path = pathIn;
    }

    @Override
    public String toString()
    {
        return Utils.toLogString(this);
    }

}
