/*
 * Builds the run-time prompt details for a script: its ordered parameter definitions, each with a
 * last-used value and, where the type calls for it, a list of allowable values.
 * getScriptParameters reads the template assumption rows of a model group and maps each row
 * through OrderedParameterSetDefinitionRowMapper. When getLastModelGroupRun finds a run in the
 * project, that run's values are laid over those rows. augmentDefinitionsWithValueLists then fills
 * in choices by type: system objects come from other services, fixed lists are parsed from CSV
 * text, and code-backed lists run the stored code and read its output table. Collaborating
 * services are looked up lazily by bean name and held in static fields that every instance shares.
 */
package com.ralnoro.stress.rest.services;

import au.com.bytecode.opencsv.CSVReader;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ParameterValue;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.ScriptRuntimeDetail;
import com.ralnoro.stress.util.Utils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class PromptService 
    extends BaseService
    implements IPromptService
{       
    /**
     * Built once in the constructor on the injected data source; every query in this class except
     * the code-backed value lists goes through it.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Set to the most recently constructed instance, giving static access to this service.
     */
    public static IPromptService promptService;
    /**
     * This field and the three below it are filled on first use by the lazy getters and then
     * shared by every instance; being public, they may also be assigned from outside.
     */
    public static IScriptService scriptService;
    public static IConfigService configService;
    public static IModelGroupMgmtService modelGroupMgmtService;
    public static IScenarioMasterService scenarioMasterService;
    
    @Autowired
    public PromptService( 
        AtomikosNonXADataSourceBean dataSource )
    {
        super();
        this.jdbcTemplate =new JdbcTemplate( dataSource );
        promptService =this;
    }
    
    /**
     * Order parameters as specified in SPD
     */
    private class OrderedParameterSetDefinitionRowMapper
        implements RowMapper<ParameterSetDefinition>
    {
        /**
         * type_cd and content_txt come from the parameter_set_definition side of a left join, so
         * they can be null when no definition row matches. lastRunValue holds either the
         * template's own value_txt or the last run's value, depending on which query produced the
         * row.
         */
        @Override
        public ParameterSetDefinition mapRow( 
            ResultSet rs, 
            int rowNum )
            throws SQLException
        {
            String pstc =rs.getString( "type_cd" );
            ParameterSetDefinition psd =new ParameterSetDefinition();
            
            // A null type code leaves the type unset; a non-null code must match a
            // ParameterSetType constant exactly once trimmed, or valueOf throws
            // IllegalArgumentException and the whole query fails.
            if ( pstc !=null )
            {
                psd.setType( ParameterSetDefinition.ParameterSetType.valueOf(pstc.trim()) );   
            }

            psd.setId( rs.getInt( "model_group_definition_sk" ) );
            psd.setOrderNum( rs.getInt( "order_no" ) );
            psd.setName( rs.getString( "assumption_nm" ) );
            psd.setDefinition( Utils.nonNullTrim( rs.getString( "content_txt" ) ) );
            psd.setDescription( Utils.nonNullTrim( rs.getString( "value_desc" ) ) );
            psd.setDefaultValue( Utils.nonNullTrim( rs.getString( "value_txt" ) ) );
            psd.setLastUsedValue( Utils.nonNullTrim( rs.getString( "lastRunValue" ) ) );
            
            // Gives callers an empty string rather than null for the last-used value.
            if ( psd.getLastUsedValue()==null )
                psd.setLastUsedValue( "" );            
            
            return psd;
        }
    
    }
    
    /**
     * Passes project key 0, so last-used values come from a run only if some run is recorded under
     * project key 0; otherwise the defaults are reported.
     */
    @Override
    public ScriptRuntimeDetail getScriptRuntimeDetail(
        int scriptId )
    {
        return getScriptRuntimeDetail( scriptId, 0 );
        
    }
    
    /**
     * Retrieve ScriptRuntimeDetail, including the ParameterSetDefinition items.
     * 
     * Note that the lastUsedValue is sourced from the model_group_business_assumptn values
     * of the latest run of the script in the given project.
     */
    @Override
    public ScriptRuntimeDetail getScriptRuntimeDetail(
        int scriptId,
        int projectId )
    {
        // The script id is then used as the model group definition key when the parameters are
        // read.
        Script script =getScriptService().getRequiredScript( scriptId );
        ScriptRuntimeDetail srd =new ScriptRuntimeDetail();
        
        srd.setName( script.getName() );
        srd.setVersion( script.getVersion() );
        srd.setId( script.getId() );
        // A null key list returns every parameter.
        srd.setRuntimeParameters( getScriptParameters(scriptId, projectId, null) );

        return srd;
        
    }
    
    /*
     * This accepts a Script identifier and returns the ParameterSetDefinition details
     * for all variables in that script.
    */
    @Override
    public List<ParameterSetDefinition> getScriptParameters( 
        int scriptKey)
    {
        // Project key 0 and no filter: all parameters, with last-used values taken from runs under
        // project key 0 if there are any.
        return getScriptParameters(scriptKey, 0, null);
    }
    
    /*
     * This accepts a Script identifier and returns the ParameterSetDefinition details
     * for all variables in that script.  If <code>paramKeys</code> is neither null nor empty,
     * then only those variables whose order number is in that list are returned.
    */
    @Override
    public List<ParameterSetDefinition> getScriptParameters( 
        int modelGroupKey,         
        int projectKey,
        List<Integer> paramKeys )     
    {

        // Stays empty unless paramKeys has entries; for keys [1, 3] it becomes " and mgba.order_no
        // in (1,3) ", and it is applied to both query variants.
        String varListFilter ="";
        
        if ( paramKeys!=null && paramKeys.size()>0)
        {
            varListFilter =" and mgba.order_no" 
            			+" in (" + StringUtils.join(paramKeys, ",") + ") ";
        }
        
        // Used when the project has no run of this model group. Rows with a null run key are the
        // template assumptions, and their own value_txt doubles as lastRunValue, so the default is
        // reported as the last-used value.
        String noRunsYetSql 
            = "select mgba.*, value_txt as lastRunValue, t2.type_cd"
                        +", t2.content_txt"
                + " from"
                    + " model_group_business_assumptn mgba left join \n"
                    + " parameter_set_definition t2\n "  
                    +"   on (mgba.model_group_definition_sk=t2.model_group_definition_sk" 
                            +" and mgba.assumption_nm = t2.parameter_nm)"
                        + "\n            where mgba." 
                        + "model_group_definition_sk ="+modelGroupKey+"\t\t\t       "
                        + "and mgba.model_group_run_sk is null " +  varListFilter                 
                        + "                  order by "
                        + "mgba.order_no" ;    
        
        // A result of 0 means no matching run and selects noRunsYetSql below.
        int model_group_run_sk =getLastModelGroupRun(modelGroupKey, projectKey);
        
        // Template rows left-joined to the same-named assumptions of the last run; a template row
        // with no counterpart in that run gets a null lastRunValue.
        String mergeLastValueSql =
    			 "select mgba.*, lr.lastRunValue" 
    				+" from model_group_business_assumptn mgba left join \n"
    		       +"    (select model_group_definition_sk, assumption_nm, value_txt as lastRunValue"         
    		       + " from model_group_business_assumptn where model_group_run_sk = "+ model_group_run_sk +") lr    \n"
    			   + "\t\t\t\t\t\t\ton(mgba.model_group_definition_sk" 
    			   + " = lr.model_group_definition_sk and mgba.assumption_nm = lr.assumption_nm)  \n"    
    			   + "\t\t\t\t            where mgba.model_group_definition_sk =  "+ modelGroupKey +"   \n"
                   + "\t\t\t\t            and mgba.model_group_run_sk is null" + varListFilter
    		   ;
        
        // Wraps the merge in a second left join to parameter_set_definition to get each
        // parameter's type and content, ordered by order_no.
        String sql 
            = "select t1.*, t2.type_cd"
                        +", t2.content_txt"
                + " \n\tfrom (" + mergeLastValueSql +") t1 \n"
                + "    left join parameter_set_definition t2 \n"  
                +"    on (t1.model_group_definition_sk" 
                        +"=t2.model_group_definition_sk" 
                        +" and t1.assumption_nm = t2." 
                                    +"parameter_nm)"                                                                                        
                + "    order by t1.order_no"   //this is to order it to match SPD ordering
                ;    

        List<ParameterSetDefinition> result;
        // Both queries produce the columns the row mapper reads.
        if (model_group_run_sk == 0)
        	result = jdbcTemplate.query( noRunsYetSql, new OrderedParameterSetDefinitionRowMapper() );
        else
        	result = jdbcTemplate.query( sql, new OrderedParameterSetDefinitionRowMapper() );
        
        // An exception stops the augmentation loop where it arose, so definitions after that point
        // get no allowable values, while the list itself is still returned.
        try
        {
            augmentDefinitionsWithValueLists( result );
        }
        catch ( Exception e )
        {
            // The error is only reported; the definitions are returned as they are.
            System.err.println( e.toString() );
        }
                
        return result;
        
    }
           
    /**
     * Key of the most recently started run of the script in the given project, or 0 if there is none.
     */
    private int getLastModelGroupRun(int modelGroupKey, int projectId) {
    	// candidate_runs holds the model group's runs in the project and last_run their latest
    	// start time; the join keeps only runs started at that time.
    	String querySql = "with candidate_runs as (\n"+
    			"select model_group_run_sk, started_dttm\n" +
    			"     \t\t  from model_group_run\n" +
    			"     \t\t  where model_group_definition_sk = ?\n" +
    			"     \t\t\tand project_definition_sk = ?\n" +
    			"    ),\n" +
    			"    last_run as (select max(started_dttm) as last_run_dttm from candidate_runs)\n" +
    			"\n" +
    			"select candidate_runs.model_group_run_sk from candidate_runs, last_run\n" +
    			"\twhere candidate_runs.started_dttm = last_run.last_run_dttm";     
    			
    	// The two keys are bound as parameters in this order: model group, then project.
    	List<Integer> ls = jdbcTemplate.query(
    									querySql,
    									new RowMapper() {
    									        @Override
    									        public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
    									                return rs.getInt("model_group_run_sk");
    									        }
    									},
    									new Object[]{modelGroupKey, projectId});
    	// No run gives 0; if several runs share the latest start time, whichever row the database
    	// returns first wins.
    	int result =(ls.size()==0) ? 0 : ls.get(0);
    	return result;
	}

	/**
     * Fills in the allowable values of each definition according to its parameter type.
     * @param defs is a list of business assumption definitions
     */
    private void augmentDefinitionsWithValueLists(
        List<ParameterSetDefinition> defs )
        throws Exception
    {
        List<String> options =new ArrayList<>();
        List<ParameterValue> lso =new ArrayList<>();
        
        for ( ParameterSetDefinition psd: defs )
        {
            // The definition text means something different for each type: a SystemObjectType
            // name, a CSV line, or code to run.
            switch ( psd.getType() )
            {
                // FreeForm falls through to ServerPath, so neither gets allowable values.
                case FreeForm:
                    // <--- Don't do anything for these: there are no explicit choices, or check rules as yet.
                case ServerPath:
                    // <--- Ditto on the choice-list and null items.
                    break;
                    
                case SystemObject:
                    // psd.getDefinition() must be exactly the name of a SystemObjectType constant,
                    // such as Project or Scenario.
                    lso =getSystemObjectValues( psd.getDefinition() );
                    psd.setAllowableValues( lso );
                    break;
                            
                case FixedList:
                    options =getListValues( psd.getDefinition() );
                    psd.setAllowableStringValues( options );
                    break;
                    
                case SASCode:
                    // Only StressException is caught here, so a failing code list marks its own
                    // definition with the error and an empty choice list, and the loop moves on;
                    // getCodeValues wraps its other failures into StressException.
                    try
                    {
                        options =getCodeValues(psd);
                    }
                    catch ( StressException se )
                    {
                        // This is ugly, but we don't want a choice  list dependency to break the 
                        // display of the Run GUI dialog.
                        options =new ArrayList<>();
                        psd.setErrors( se.getLocalizedMessage() );
                    }
                    psd.setAllowableStringValues( options );
                    break;
                    
                default:
                    assert( false );
            };
        }
        
        return;
    }
    

    /**
     * Lists every object of the named SystemObjectType as ParameterValue choices carrying type,
     * name, id and version; systemObjectType must match a constant name exactly or valueOf throws
     * IllegalArgumentException.
     */
    private List<ParameterValue> getSystemObjectValues( 
        String systemObjectType )
        throws Exception
    {
        List<ParameterValue> lso =new ArrayList<>();
        ParameterSetDefinition.SystemObjectType sot 
                            =ParameterSetDefinition.SystemObjectType.valueOf( systemObjectType );
        
        switch ( sot )
        {
        case Project:
        	List<Project> lp =getConfigService().listProjects();
            for ( Project p: lp )
            {
            	ParameterValue so =new ParameterValue();
                so.setObjectTypeCode( sot );
                so.setName( p.getName() );
                so.setId( p.getId() );
                // Projects carry no version here, so an empty string is stored.
                so.setVersion( "" );
                so.setObjectTypeCode( sot );
                lso.add( so );
            }
            break;
            
        case ModelGroup:
            List<ModelGroup> lmg =getModelGroupMgmtService().listModelGroups(ObjectType.ModelGroup);
            for ( ModelGroup mg: lmg )
            {
                ParameterValue so =new ParameterValue();
                so.setObjectTypeCode( sot );
                so.setName( mg.getName() );
                so.setId( mg.getId() );
                so.setVersion( mg.getVersion() );
                so.setObjectTypeCode( sot );
                lso.add( so );
            }
            break;
            
        case Scenario:
            List<Scenario> scens =getScenarioMasterService().getScenarios();
            for ( Scenario scen: scens )
            {
                ParameterValue so =new ParameterValue();
                so.setObjectTypeCode( sot );
                so.setName( scen.getName() );
                so.setId( scen.getScenarioId() );
                so.setVersion( scen.getVersion() );
                so.setObjectTypeCode( sot );
                lso.add( so );
            }
            break;
            
        case SheetTemplate:
            List<SheetTemplate> lst =getConfigService().listSheetTemplates( true );
            for ( SheetTemplate st: lst )
            {
                ParameterValue so =new ParameterValue();
                so.setObjectTypeCode( sot );
                so.setName( st.getName() );
                so.setId( st.getId() );
                so.setVersion( st.getVersion() );
                so.setObjectTypeCode( sot );
                lso.add( so );
            }
            break;
            
        default:
            assert( false );
        };
        
        return lso;
        
    }
    
    /**
     * Looks up the bean on the first call and caches it in the shared static field, and later
     * calls reuse it; the other service getters follow the same pattern.
     */
    private static IConfigService getConfigService(){
        if (configService == null) {
        	configService = (IConfigService)BeanGetter.getBean("configService");
        }
        return (configService);          
    }    
    
    private static IModelGroupMgmtService getModelGroupMgmtService(){
        if (modelGroupMgmtService == null) {
            modelGroupMgmtService = (IModelGroupMgmtService)BeanGetter.getBean("modelGroupMgmtService");
        }
        return (modelGroupMgmtService);          
    }
    
    private static IScenarioMasterService getScenarioMasterService(){
        if (scenarioMasterService == null) {
        	scenarioMasterService = (IScenarioMasterService)BeanGetter.getBean("scenarioMasterService");
        }
        return (scenarioMasterService);          
    }    
    
    /**
     * Parses only the first CSV record of the definition, so quoted commas stay inside a value:
     * a,"b,c",d gives the three values a, b,c and d, and any further lines are ignored.
     */
    private List<String> getListValues( 
        String string_list )
        throws Exception
    {
        
        CSVReader reader =new CSVReader( new StringReader( string_list ) );
        List<String> result =Arrays.asList( reader.readNext() );
        reader.close();
    
        return result;
    }
    
    /**
     * Using the metadata (<code>ParameterSetDefinition</code>) for a point in a prompt 
     * parameter panel, construct a <code>List</code> of desired values.
     * 
     * @param psd entry in parameter_set_definition, with fields relevant for this stuff.
     */
    private List<String> getCodeValues( 
        ParameterSetDefinition psd)
        throws Exception
    {
        // The stored code is expected to create work._parameter_value_set_ with a value_option
        // column. Once the code has run, the query reads that column as strings through the
        // executor's own JdbcTemplate, not this service's.
        String code =psd.getDefinition();
        String value_query ="select value_option" 
                            +" from work._parameter_value_set_";
        // Label that identifies this execution to the executor.
        String usedBy ="Running SASCode for prompt " +psd.getName();
        SASCodeExecutorCapture exec =new SASCodeExecutorCapture( usedBy );
        File saslog =null;
        
        try
        {
            saslog =exec.executeWithLogFile( code );
            List<String> observed =exec.getJdbcTemplate().queryForList( value_query,
                                                                        String.class ); 
            validateSASCodeValues( observed, saslog );           
            return observed;
        }
        catch ( StressException e)
        {
            // Validation failures are already StressException, so they pass through unchanged
            // rather than being wrapped again with the log.
            throw e;   
        }
        catch ( Exception e )
        {
            // Any other failure becomes a StressException carrying the run's log text; this catch
            // reads the log before the finally block deletes it.
            throw new StressException(    // TODO extract user prompt and error message
                            "services.modelgroup.bad.parameter.sas.code.txt",
                            new Object[]{ Utils.readTextFile( saslog ) } );            
        }
        finally
        {
            // Cleanup and log deletion run on success and failure alike.
            if( exec!=null )
               exec.cleanup();
            
            if ( saslog!=null )
               saslog.delete();
        }
    }

    
    /**
     * Make sure the values returned from SAS Code are friendly, otherwise <code>StressException</code>
     * is thrown (it can be displayed to users, usually via the Run Dialog).
     * 
     * What do we mean by a "friendly" set of values? Well, if there is no <code>List</code> (in 
     * this case, of <code>String</code>s) object, then that's bad. If it is empty or has a 
     * <code>null</code> value, also bad. 
     */
    private void validateSASCodeValues(
        List<String> allowedValues,
        File saslog )
    {
        // Accepts only a non-null, non-empty list with no null entries.
        if( allowedValues!=null && allowedValues.size()!=0 && allowedValues.indexOf( null )<0)
            return;
            
        // Joins the values between pipes for the message, with null entries shown as empty text:
        // [A, null] gives "|A||", an empty list gives "||" and a null list gives "|null|".
        String catVals ="|"+StringUtils.join(allowedValues, "|" )+"|";
                
        throw new StressException( 
                      "services.modelgroup.null.parameter.sas.code.txt",
                      new Object[]{ catVals, 
                                    Utils.readTextFile( saslog ) }
                               );  
    }  
    
    /**
     * Lazy bean lookup, as for the other service getters.
     */
    private static IScriptService getScriptService() {
        if ( scriptService==null )
            scriptService =(IScriptService )BeanGetter.getBean( "scriptService" );
        return scriptService;
    }    
       
}
