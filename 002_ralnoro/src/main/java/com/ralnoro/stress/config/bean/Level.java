/*
 * Pairs a level name with a member name. Only those two are written to JSON, in that order, and
 * each is left out when empty. The level number, line-item key and leaf flag are public fields
 * kept out of JSON for use in code.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonPropertyOrder(value = { "level", "member" })
public class Level {

    private String level;

    private String member;

    @JsonIgnore
    public int levelNum;

    @JsonIgnore
    public String liKey;
    
    @JsonIgnore
    public boolean isLeaf;
    
    public Level() {
    }

    // The only constructor that sets the three fields kept out of JSON as well as the two that are
    // serialized.
    public Level(String level, String member, int levelNum, String liKey, boolean isLeaf) {
        super();
        this.level = level;
        this.member = member;
        this.levelNum = levelNum;
        this.liKey=liKey;
        this.isLeaf = isLeaf;
    }
    
    public String getLiKey(){
    	return liKey;
    }
    
    public void setLiKey(String liKey){
    	this.liKey=liKey;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
