package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model representation of CSV input data source.
 * 
 * See documentation for input formats, etc.
 * 
 */
public class CSVData implements IOutputGeneratorData {
	/** 3-tiered Map : first 2 layers navigate from ID1 to ID2 and the 3rd level is ID3 to TupleValue */
	private Map<String, Map<String, Map<String, TupleValue<?>>>> _id1Map;
	
	// CSV input format indexes
	private final int ID1_IDX = 0;
	private final int ID2_IDX = 1;
	private final int ID3_IDX = 2;
	private final int TYPE_IDX = 3;
	private final int VALUE_IDX = 4;
	
	// data types
	private final char NUMERIC_TYPE = 'N';
	private final char TEXT_TYPE = 'T';
	private final char FORMULA_TYPE = 'F';


	@Override
	public void initialize(ReportConfig config) {
		// open input stream based upon config settings for input
		InputStream is = config.getInputStream();
		
		// prepare 3-tiered in-memory data container
		_id1Map = new HashMap<String, Map<String,Map<String,TupleValue<?>>>>();

		// Any IOException ends reading silently, and the map keeps only the rows read up to that
		// point. A NumberFormatException from a bad numeric value is not caught here and reaches
		// the caller.
		try {
			// populate temporary input buffer
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			
			// Lines with fewer than five comma-separated fields are skipped. A type letter other
			// than N, T or F (in either case) leaves tupleValue null, so that line is skipped too.
			while ((line = br.readLine()) != null) {
				// split each line into tokens by the , delimiter
				String[] tokens = line.split(",");
				
				// if the needed number of tokens are present...
				if (tokens.length >= 5) {
					// then populate our 3-tiered Map
					// the data types for each value are assessed here
					TupleValue<?> tupleValue = null;
					String id1 = tokens[ID1_IDX].trim();
					String id2 = tokens[ID2_IDX].trim();
					String id3 = tokens[ID3_IDX].trim();
					// Only the first character of the type field is checked, after upper-casing,
					// so "n" and "Numeric" both count as numeric. An empty type field makes
					// charAt(0) throw.
					switch (tokens[TYPE_IDX].toUpperCase().charAt(0)) {
					case FORMULA_TYPE:
						tupleValue = new FormulaTupleValue(tokens[VALUE_IDX].trim(), id1, id2, id3);
						break;
					case NUMERIC_TYPE:
						tupleValue = new TupleValue<Double>(Double.parseDouble(tokens[VALUE_IDX]), id1, id2, id3);
						break;
					case TEXT_TYPE:
						tupleValue = new TupleValue<String>(tokens[VALUE_IDX].trim(), id1, id2, id3);
						break;
					}
					
					// this value was recognized, populate all tracking structures
					if (tupleValue != null) {
						// ID1 level
						Map<String, Map<String, TupleValue<?>>> id2Map = _id1Map.get(id1);
						// The three nested maps are created on demand. A later line with the same
						// three ids replaces the earlier value.
						if (id2Map == null) {
							id2Map = new HashMap<String,Map<String,TupleValue<?>>>();
							_id1Map.put(id1, id2Map);
						}
						
						// ID2 level
						Map<String, TupleValue<?>> id3Map = id2Map.get(id2);
						if (id3Map == null) {
							id3Map = new HashMap<String, TupleValue<?>>();
							id2Map.put(id2, id3Map);
						}
	
						// ID3 level
						id3Map.put(id3, tupleValue);
					}
				}
			}
		} catch (IOException e) {
			// swallow exception
		}
		
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		// employ 3-level Map to determine where the desired value is to be fetched.
		TupleValue<?> tupleValue = null;
		
		// first level : return when not found
		Map<String, Map<String, TupleValue<?>>> id2Map = _id1Map.get(tuple.getTuple(0));
		// Returns null as soon as any of the three levels is missing, so an absent key and an
		// unrecognized line look the same to the caller.
		if (id2Map != null) {

			// second level : return when not found
			Map<String, TupleValue<?>> id3Map = id2Map.get(tuple.getTuple(1));
			if (id3Map != null) {

				// third and final level : retrieve the desired data
				tupleValue = id3Map.get(tuple.getTuple(2));

			}
		}
		
		return tupleValue;
	}

	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
        // This source has no scenario listing; the result is always empty.
        return new String[0];
    }

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
	    // DO NOTHING
    }

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId,
			String toRowId) {
		// Ranges are not supported here; both range methods always return an empty, mutable list.
		List<String> rowRange = new ArrayList<String>();
		
		
		return rowRange;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId,
			String toColId) {
		List<String> colRange = new ArrayList<String>();
		
		
		return colRange;
	}

}
