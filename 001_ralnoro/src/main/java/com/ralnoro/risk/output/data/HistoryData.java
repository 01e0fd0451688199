/*
 * Rebuilds, from the out_gen_history_data rows of one history key, the values a report run
 * recorded, and serves them back through the data-source interface. The constructor reads every
 * row, builds a tuple value from its data_type, and files it in nested maps under one of three
 * kinds: plain values, row ranges and column ranges. get, getRowRange and getColumnRange all
 * resolve through getValue against their kind, and listUniqueTuple3s reads the third tuple level
 * of the plain values. Every key is upper-cased on store and on lookup, so matching ignores case.
 */
package com.ralnoro.risk.output.data;

import edu.emory.mathcs.backport.java.util.Collections;
import com.ralnoro.risk.output.ColumnRangeTupleValue;
import com.ralnoro.risk.output.RowRangeTupleValue;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryData implements IOutputGeneratorData {
    /**
     * Maps a kind key (VALUE, ROW_RANGE or COL_RANGE) to nested maps, one level per tuple part,
     * with the TupleValue at the deepest level; values for ("s1","Sheet","b3") sit at
     * get("V").get("S1").get("SHEET").get("B3").
     */
    private Map<String, Object> _idsToValue;

    private static final String VALUE = "V";

    private static final String ROW_RANGE = "R";

    private static final String COL_RANGE = "C";

    public HistoryData(Connection connection, int reportHstKey) throws SQLException {
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery("select * from out_gen_history_data where history_sk = " + reportHstKey);

        _idsToValue = new HashMap<String, Object>();

        while (rs.next()) {
            String type = rs.getString("data_type");
            String strValue = rs.getString("data_value");
            // num_tuples says how many tupleN columns belong to the row, so later columns are
            // ignored; it must be at least one, since the last part is the leaf key. A null part
            // is stored as an empty string.
            int numTuples = rs.getInt("num_tuples");
            String[] tuples = new String[numTuples];
            for (int i=0;i<numTuples;i++) {
                tuples[i] = rs.getString("tuple" + (i + 1));
                if (tuples[i] == null) {
                    tuples[i] = "";
                }
            }

            TupleValue<?> tupleValue;
            String idType = null;
            // data_type holds a simple class name ("Double", "String", "FormulaTupleValue",
            // "RowRangeTupleValue" or "ColumnRangeTupleValue"); any other name aborts the whole
            // load with an IllegalArgumentException.
            if (type.equals(Double.class.getSimpleName())) {
                tupleValue = new TupleValue<Double>(Double.parseDouble(strValue), tuples);
                idType = VALUE;
            } else if (type.equals(String.class.getSimpleName())) {
                tupleValue = new TupleValue<String>(strValue, tuples);
                idType = VALUE;
            } else if (type.equals(FormulaTupleValue.class.getSimpleName())) {
                tupleValue = new FormulaTupleValue(strValue, tuples);
                idType = VALUE;
            } else if (type.equals(RowRangeTupleValue.class.getSimpleName())) {
                tupleValue = new RowRangeTupleValue(strValue, tuples);
                idType = ROW_RANGE;
            } else if (type.equals(ColumnRangeTupleValue.class.getSimpleName())) {
                tupleValue = new ColumnRangeTupleValue(strValue, tuples);
                idType = COL_RANGE;
            } else {
                throw new IllegalArgumentException("Unsupported TupleValue type!");
            }

            // nested maps keyed by the upper-cased tuple parts, the last level holding the value
            Map<String, Object> idsToIds = (Map<String, Object>)_idsToValue.get(idType);
            if (idsToIds == null) {
                idsToIds = new HashMap<String, Object>();
                _idsToValue.put(idType, idsToIds);
            }
            // All parts but the last become intermediate map levels created on demand; the last
            // part keys the value itself, so a later row with the same upper-cased parts replaces
            // an earlier one.
            for (int i=0; i < numTuples - 1; i++) {
                String key = tuples[i].toUpperCase();
                Map<String, Object> idsToIdsChild = (Map<String, Object>)idsToIds.get(key);
                if (idsToIdsChild == null) {
                    idsToIdsChild = new HashMap<String, Object>();
                    idsToIds.put(key, idsToIdsChild);
                }
                idsToIds = idsToIdsChild;
            }

            idsToIds.put(tuples[numTuples - 1].toUpperCase(), tupleValue);
        }
    }

    @Override
    public void initialize(ReportConfig config) {
        
    }

    @Override
    public TupleValue<?> get(Tuple tuple) {
        return getValue(VALUE, tuple);
    }

    @Override
    public String[] listUniqueTuple3s(String scenarioId) {
        Set<String> tuple3s = new HashSet<String>();
        Map<String, ?> values = (Map<String, ?>)_idsToValue.get(VALUE);
        // The scenario id is matched against the first tuple level after upper-casing.
        Map<String, ?> tuple2ToTuple3 = values == null ? null : (Map<String, ?>)values.get(scenarioId.toUpperCase());
        if (tuple2ToTuple3 != null) {
            // Each second-level entry maps third-level keys to values, so joining their key sets
            // gathers every distinct tuple3 of the scenario; ("S1","A","x"), ("S1","B","x") and
            // ("S1","B","y") give ["X","Y"], sorted and upper-cased.
            Collection<HashMap<String, ?>> tuple3Maps = (Collection<HashMap<String, ?>>)tuple2ToTuple3.values();
            for (HashMap<String, ?> map : tuple3Maps) {
                tuple3s.addAll(map.keySet());
            }
            List<String> out = new ArrayList<String>(tuple3s);
            Collections.sort(out);
            return out.toArray(new String[tuple3s.size()]);
        }
        return new String[0];
    }

    @Override
    public void setJdbcUtil(JdbcUtil jdbcUtil) {
        
    }

    @Override
    public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
        List<String> range = new ArrayList<String>();
        // Ranges are keyed by sheet name and the two bounds; the stored value is split on commas
        // back into its items, and an unrecorded range gives an empty list.
        RowRangeTupleValue rowRangeTupleValue = (RowRangeTupleValue)getValue(ROW_RANGE, new Tuple(sheetName, fromRowId, toRowId));
        if (rowRangeTupleValue != null) {
            for(String v : rowRangeTupleValue.getValue().split(",")) {
                range.add(v);
            }
        }
        return range;        
    }

    @Override
    public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
        List<String> range = new ArrayList<String>();
        ColumnRangeTupleValue columnRangeTupleValue = (ColumnRangeTupleValue)getValue(COL_RANGE, new Tuple(sheetName, fromColId, toColId));
        if (columnRangeTupleValue != null) {
            for(String v : columnRangeTupleValue.getValue().split(",")) {
                range.add(v);
            }
        }
        return range;
    }

    /**
     * Walks the maps of the given kind with every tuple part but the last, yielding null as soon
     * as a level is missing, then looks the last part up as the value; parts are upper-cased to
     * match how the constructor stored them.
     */
    public TupleValue<?> getValue(String idType, Tuple tuple) {
        TupleValue<?> tupleValue = null;

        Map<String, ?> idsToIds = (Map<String, ?>)_idsToValue.get(idType);
        int i = 0;

        while (i < tuple.getNumTuples() - 1 && idsToIds != null) {
            idsToIds = (Map<String, ?>)idsToIds.get(tuple.getTuple(i).toUpperCase());
            i++;
        }

        if (idsToIds != null) {
            tupleValue = (TupleValue<?>)idsToIds.get(tuple.getTuple(tuple.getNumTuples() - 1).toUpperCase());
        }

        return tupleValue;
    }    
}
