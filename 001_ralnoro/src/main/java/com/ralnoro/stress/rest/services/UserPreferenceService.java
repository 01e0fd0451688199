/*
 * Reads, merges and deletes a user's stored preferences in the user_preference table through
 * Spring JDBC templates. patchUserPreferences first reads the current rows with getUserPreferences
 * and keys both stored and patched preferences by preference id plus project key. It then
 * batch-inserts the new keys and batch-updates the existing ones, with the updates split by
 * whether a project key is present. Its returned list is the merged in-memory view, not a fresh
 * read.
 */
package com.ralnoro.stress.rest.services;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.ralnoro.stress.config.bean.UserPreference;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.UserPreferenceMapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class UserPreferenceService extends BaseService implements IUserPreferenceService {
    private static final Log log = LogFactory.getLog(UserPreferenceService.class);

     private JdbcTemplate jdbcTemplate;

     private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    
    /**
     * Both templates are built over the same data source, one for named parameters and one for
     * positional ones.
     */
    @Autowired
    public UserPreferenceService(DataSource dataSource, JdbcUtil jdbcUtil) {
        jdbcTemplate = new JdbcTemplate(dataSource);
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }
    
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public List<UserPreference> getUserPreferences(String userName) {
        
        // Returns every row for the user across all projects, mapped by UserPreferenceMapper; a
        // user with no rows gives an empty list.
        String sql = "select * from user_preference where user_id = :userName";
        SqlParameterSource namedParameter = new MapSqlParameterSource("userName", userName);
        return namedParameterJdbcTemplate.query(sql, namedParameter, new UserPreferenceMapper());
    }
    
    @Override
    @Transactional(propagation = Propagation.SUPPORTS, isolation = Isolation.REPEATABLE_READ)
    public  List<UserPreference> patchUserPreferences( String userName, List<UserPreference> patch) {        
        // Stored rows are read first, so the split into inserts and updates depends on what exists
        // when the call starts.
        List<UserPreference> orig = getUserPreferences(userName);
        
        HashMap<String,UserPreference> origById = new HashMap<>();
        for(UserPreference up : orig) {
            // A preference's identity is its id plus project key, so the same id can exist once
            // per project and once without one; a null key becomes the text "null", e.g.
            // "theme_null".
            origById.put(up.getPreferenceId()+"_"+up.getProjectKey(),up);
        }
        
        HashMap<String,UserPreference> patchById = new HashMap<>();
        // If the patch lists the same key twice, the later entry wins.
        for(UserPreference up : patch) {
            patchById.put(up.getPreferenceId()+"_"+up.getProjectKey(),up);
        }
        // Stored entries go in first and patch entries second, so a patched key replaces its
        // stored value and untouched preferences are kept. This must happen before retainAll below
        // shrinks patchById, or new preferences would be missing from the result.
        LinkedHashMap<String,UserPreference> fresh = new LinkedHashMap<>();
        fresh.putAll(origById);
        fresh.putAll(patchById);
        
        // New prefs to be inserted
        HashMap<String,UserPreference> toInsertMap = new HashMap<>(patchById);
        // Keys found only in the patch become new rows.
        toInsertMap.keySet().removeAll(origById.keySet());
        List<UserPreference> toInsert = new ArrayList<>(toInsertMap.values());
        
        // Prefs that require only an update
        patchById.keySet().retainAll(origById.keySet());
        // After retainAll only keys that already exist remain, and these become updates.
        List<UserPreference> toUpdate = new ArrayList<>(patchById.values());
        
        if(log.isDebugEnabled()) {
            for(UserPreference up : toInsert) {
                log.debug("Scheduled for insert: ("+userName+") " + up.getPreferenceId());
            }
            for(UserPreference up : toUpdate) {
                log.debug("Scheduled for update: ("+userName+") " + up.getPreferenceId());
            }
        }
        
        // Insert new preferences
        String insertSql = "insert into user_preference "
                + "(user_id,preference_id,preference_val,project_definition_sk) "
                + "values(?,?,?,?) ";
        // The batch size comes from toInsert, so an empty list sends no rows; a null project key
        // is bound as SQL NULL.
        int[] inserts = jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                UserPreference userPreference = toInsert.get(i);
                pstmt.setString(1, userName); // user_id
                pstmt.setString(2, userPreference.getPreferenceId()); // preference_id
                pstmt.setString(3, userPreference.getPreferenceValue()); // preference_val
                if(userPreference.getProjectKey() == null) {
                    pstmt.setNull(4, java.sql.Types.INTEGER); // project_definition_sk
                }
                else {
                    pstmt.setInt(4, userPreference.getProjectKey()); // project_definition_sk
                }
            }

            @Override
            public int getBatchSize() {
                return toInsert.size(); // number of rows
            }
        });
        log.debug("Inserted " + inserts.length + " rows. RCs:" + Arrays.toString(inserts));
        
        // Update some preferences
        // Split update list so that preferences w/o project are together and in another with project in another
        //   batch update query
        List<UserPreference> toUpdateNoProjectTemp = new ArrayList<>();
        List<UserPreference> toUpdateWithProjectTemp = new ArrayList<>();
        // Updates are split because "project_definition_sk=?" never matches a NULL column, so rows
        // without a project need the "is null" form used below.
        for(UserPreference up : toUpdate) {
            if(up.getProjectKey()==null) {
                toUpdateNoProjectTemp.add(up);
            }
            else {
                toUpdateWithProjectTemp.add(up);
            }
        }
        List<UserPreference> toUpdateNoProject = new ArrayList<>(toUpdateNoProjectTemp);
        List<UserPreference> toUpdateWithProject = new ArrayList<>(toUpdateWithProjectTemp);
        
        // Update existing prefs w/ a project
        String updateSql = "update user_preference set preference_val=? " + 
                "where user_id=? and preference_id=? and project_definition_sk=?";
        int[] updates = jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                UserPreference userPreference = toUpdateWithProject.get(i);
                pstmt.setString(1, userPreference.getPreferenceValue());
                pstmt.setString(2, userName);
                pstmt.setString(3, userPreference.getPreferenceId());
                // Only preferences with a project key reach this batch, so unboxing getProjectKey
                // here never meets null.
                pstmt.setInt(4, userPreference.getProjectKey());
            }

            @Override
            public int getBatchSize() {
                return toUpdateWithProject.size();
            }
        });
        log.debug("Updated " + updates.length + " rows with project references. RCs:" + Arrays.toString(updates));

        // Update existing prefs w/o a project
        updateSql = "update user_preference set preference_val=? " + 
                "where user_id=? and preference_id=? and project_definition_sk is null";
        // The updates array is reused, since the first batch's return codes have already been
        // logged.
        updates = jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                UserPreference userPreference = toUpdateNoProject.get(i);
                pstmt.setString(1, userPreference.getPreferenceValue());
                pstmt.setString(2, userName);
                pstmt.setString(3, userPreference.getPreferenceId());
            }

            @Override
            public int getBatchSize() {
                return toUpdateNoProject.size();
            }
        });
        log.debug("Updated " + updates.length + " rows with no project references. RCs:" + Arrays.toString(updates));

        
        // The result reflects the merge rather than the database, e.g. a stored theme=dark patched
        // with theme=light comes back as light.
        return new ArrayList<UserPreference>(fresh.values());
    }
    
    @Override
    @Transactional(propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public void deleteUserPreferences(String userName) {
        // Removes all of the user's preferences, with or without a project.
        String sql = "delete from user_preference where user_id = ?";
        jdbcTemplate.update(sql, new Object[] {userName});
    }
}
