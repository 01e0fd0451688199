/*
 * Serializable Jackson bean holding one sheet's grid: a two-dimensional string array of cell text,
 * the row and column header trees of SheetHeaderNode, their maximum orders, filter hierarchy keys,
 * action controls and the reasons the sheet is not visible. Lookup views over the header trees are
 * rebuilt from the trees on every call by recursive depth-first walks: by upper-cased axis data
 * key, by liKey, and the ordered data keys of each axis. Per-scenario data is kept both as a list
 * and as an index by scenario key. Only setScenarios builds that index, so scenario lookups need
 * setScenarios to have been called first.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetHeaderNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Grid data for one sheet together with its row and column header trees; the lookup maps and key
 * lists are built in code and left out of JSON. A sheet read per scenario holds the data of each
 * of its scenarios instead.
 */
@JsonSerialize
@JsonPropertyOrder({
    "sheetKey",
    "sheetName"
})
public class SheetData implements Serializable
{
    private static final long serialVersionUID = 6678087013573668938L;

    private int sheetKey;
    private String sheetName;
    private int projectKey;
    private List<SheetHeaderNode> columnHierarchy;
    private List<SheetHeaderNode> rowHierarchy;
    // Both maximum orders start at 0 and change only through their setters; nothing here works
    // them out from the trees.
    private int maxColumnOrder = 0;
    private int maxRowOrder = 0;
    private ProjectSheetData projSheetData;
    private String[][] data;
    private List<Integer> filterHierarchies;
    private Map<EActionControl, Boolean> actionControls;
    private List<String> noVisibilityReasons;

    // Each key maps to a set of int arrays. int[] elements compare by identity, so two arrays with
    // equal contents are both kept in the same set.
    private Map<String, Set<int[]>> keysToIndices = new HashMap<String, Set<int[]>>();

    // Created empty along with the object, unlike the lazily built lists; a setter call with null
    // leaves it null.
    private List<Set<String>> dataPointKeys = new ArrayList<Set<String>>();

    private List<FormulaValue> aggregationFormulas = new ArrayList<FormulaValue>();

    // The list and the index must be replaced together through setScenarios, because adding to the
    // list returned by getScenarios does not update the index.
    private List<SheetScenarioData> scenarioData;
    private Map<Integer, SheetScenarioData> scenarioDataMap;

    public int getSheetKey()
    {
        return sheetKey;
    }

    public void setSheetKey(int sheetKey)
    {
        this.sheetKey = sheetKey;
    }

    public String getSheetName()
    {
        return sheetName;
    }

    public void setSheetName(String sheetName)
    {
        this.sheetName = sheetName;
    }

    public int getProjectKey()
    {
        return projectKey;
    }

    public void setProjectKey(int projectKey)
    {
        this.projectKey = projectKey;
    }

    public void setColumnHierarchy(List<SheetHeaderNode> nodes)
    {
        this.columnHierarchy = nodes;
    }

    public List<SheetHeaderNode> getColumnHierarchy()
    {
        // When unset, returns a new empty list that is not stored, so items added to it are lost;
        // call setColumnHierarchy to attach nodes.
        return this.columnHierarchy != null ? this.columnHierarchy : new ArrayList<SheetHeaderNode>();
    }

    public void setMaxColumnOrder(int order)
    {
        this.maxColumnOrder = order;
    }

    public int getMaxColumnOrder()
    {
        return this.maxColumnOrder;
    }

    public void setRowHierarchy(List<SheetHeaderNode> nodes)
    {
        this.rowHierarchy = nodes;
    }

    public List<SheetHeaderNode> getRowHierarchy()
    {
        // Same as for columns: an unset row hierarchy gives a fresh empty list that is not kept.
        return this.rowHierarchy != null ? this.rowHierarchy : new ArrayList<SheetHeaderNode>();
    }

    public void setMaxRowOrder(int order)
    {
        this.maxRowOrder = order;
    }

    public int getMaxRowOrder()
    {
        return this.maxRowOrder;
    }

    public void setData(String[][] data)
    {
        this.data = data;
    }

    public String[][] getData()
    {
        return this.data;
    }

    @JsonIgnore
    public void setProjectSheetData(ProjectSheetData projSheetData)
    {
        this.projSheetData = projSheetData;
    }

    @JsonIgnore
    public ProjectSheetData getProjectSheetData()
    {
        return this.projSheetData;
    }

    public void setFilterHierarchies(List<Integer> keys)
    {
        this.filterHierarchies = keys;
    }

    public List<Integer> getFilterHierarchies()
    {
        if (filterHierarchies == null)
        {
            filterHierarchies = new ArrayList<Integer>();
        }
        return this.filterHierarchies;
    }

    @JsonIgnore
    public void addFilterHierarchies(int key)
    {
        getFilterHierarchies().add(key);
    }

    @JsonIgnore
    public Map<String, SheetHeaderNode> getAxisDataKeyMap()
    {
        Map<String, SheetHeaderNode> dataKeyMap = new HashMap<String, SheetHeaderNode>();

        // Rows go in first and columns second, so when a row node and a column node share an
        // upper-cased data key, the column node is kept. The false argument means every node is
        // taken, not just leaves.
        collectNodesByDataKey(getRowHierarchy(), dataKeyMap, false);
        collectNodesByDataKey(getColumnHierarchy(), dataKeyMap, false);

        return dataKeyMap;
    }

    @JsonIgnore
    public Map<String, List<SheetHeaderNode>> getLiKeyMap()
    {
        Map<String, List<SheetHeaderNode>> liKeyMap = new HashMap<String, List<SheetHeaderNode>>();

        // Each node is appended under its liKey, rows before columns, so each list holds the
        // row-tree nodes first and then the column-tree nodes, each group in depth-first order.
        collectNodesByLiKey(getRowHierarchy(), liKeyMap);
        collectNodesByLiKey(getColumnHierarchy(), liKeyMap);

        return liKeyMap;
    }

    @JsonIgnore
    public String[] getRowDataKeys()
    {
        List<String> dataKeyList = new ArrayList<String>();
        // The helper adds into the list it is given and returns that same list, so the assignment
        // keeps the same instance.
        dataKeyList = collectDataKeyListFromNodes(getRowHierarchy(), dataKeyList);

        String[] dataKeysForRow = dataKeyList.toArray(new String[dataKeyList.size()]);

        return dataKeysForRow;
    }

    @JsonIgnore
    public String[] getColumnDataKeys()
    {
        List<String> dataKeyList = new ArrayList<String>();
        dataKeyList = collectDataKeyListFromNodes(getColumnHierarchy(), dataKeyList);

        String[] dataKeysForColumn = dataKeyList.toArray(new String[dataKeyList.size()]);

        return dataKeysForColumn;
    }

    @JsonIgnore
    public Map<String, Set<int[]>> getKeysToIndices()
    {
        return keysToIndices;
    }

    public void setKeysToIndices(Map<String, Set<int[]>> keysToIndices)
    {
        this.keysToIndices = keysToIndices;
    }

    @JsonIgnore
    public List<Set<String>> getDataPointKeys()
    {
        return this.dataPointKeys;
    }

    public void setDataPointKeys(List<Set<String>> dataPointKeys)
    {
        this.dataPointKeys = dataPointKeys;
    }

    private List<String> collectDataKeyListFromNodes(List<SheetHeaderNode> nodes, List<String> dataKeyList)
    {
        for (SheetHeaderNode node : nodes)
        {
            // Only dimension leaves whose cell value index is not -1 add a key. Children are
            // walked whatever the test gives, so a node that qualifies deep under one that fails
            // is still found. Example: a root with index -1 holding two dimension leaves with
            // indices 0 and 1 gives the keys of those two leaves, in tree order.
            if (node.isDimLeaf() && node.getCellValueIndex() != -1)
            {
                dataKeyList.add(node.getAxisDataKey());
            }
            collectDataKeyListFromNodes(node.getChildren(), dataKeyList);
        }
        return dataKeyList;
    }

    private Map<String, SheetHeaderNode> collectNodesByDataKey(List<SheetHeaderNode> nodes, Map<String, SheetHeaderNode> nodeMap, boolean leafOnly)
    {
        for (SheetHeaderNode node : nodes)
        {
            if (!leafOnly || node.isLeaf())
            {
                // Keys are upper-cased, so two nodes whose keys differ only in case collide, and
                // the later one in the walk replaces the earlier one.
                nodeMap.put(node.getAxisDataKey().toUpperCase(), node);
            }
            collectNodesByDataKey(node.getChildren(), nodeMap, leafOnly);
        }
        return nodeMap;
    }

    /**
     * collect all nodes by liKey - there can be multiple nodes with the same liKey so we map the liKey to a list of nodes that all have the same liKey
     */
    private Map<String, List<SheetHeaderNode>> collectNodesByLiKey(List<SheetHeaderNode> nodes, Map<String, List<SheetHeaderNode>> nodeMap)
    {
        for (SheetHeaderNode node : nodes)
        {
            // HashMap accepts a null liKey, so nodes that have none are grouped under the null
            // key.
            List<SheetHeaderNode> liKeyNodes = nodeMap.get(node.getLiKey());
            if (liKeyNodes == null)
            {
                liKeyNodes = new ArrayList<SheetHeaderNode>();
                nodeMap.put(node.getLiKey(), liKeyNodes);
            }
            liKeyNodes.add(node);
            collectNodesByLiKey(node.getChildren(), nodeMap);
        }
        return nodeMap;
    }

    public Map<EActionControl, Boolean> getActionControls()
    {
        return actionControls;
    }

    public void setActionControls(Map<EActionControl, Boolean> actionControls)
    {
        this.actionControls = actionControls;
    }

    @JsonIgnore
    public List<FormulaValue> getAggregationFormulas()
    {
        return aggregationFormulas;
    }

    @JsonIgnore
    public void setAggregationFormulas(List<FormulaValue> aggregationFormulas)
    {
        this.aggregationFormulas = aggregationFormulas;
    }

    public List<String> getNoVisibilityReasons()
    {
        return noVisibilityReasons;
    }

    public void setNoVisiblityReasons(List<String> reasons)
    {
        this.noVisibilityReasons = reasons;
    }

    @JsonIgnore
    public void addNoVisibilityReason(String reason)
    {
        // Creates the list on first use and stores it, so later getNoVisibilityReasons calls
        // return it. Until then that getter returns null.
        if (noVisibilityReasons == null)
        {
            noVisibilityReasons = new ArrayList<String>();
        }
        noVisibilityReasons.add(reason);
    }

    public List<SheetScenarioData> getScenarios()
    {
        if (scenarioData == null)
        {
            scenarioData = new ArrayList<SheetScenarioData>();
        }
        return scenarioData;
    }

    /**
     * Also rebuilds the scenario-key index used by getScenario. With duplicate scenario keys the
     * last entry wins.
     */
    public void setScenarios(List<SheetScenarioData> scenarioData)
    {
        // A null argument is replaced by an empty list, so neither the stored list nor the index
        // is null after this call.
        if (scenarioData == null)
        {
            scenarioData = new ArrayList<SheetScenarioData>();
        }
        this.scenarioData = scenarioData;
        scenarioDataMap = new HashMap<Integer, SheetScenarioData>();
        for (SheetScenarioData sd : scenarioData)
        {
            scenarioDataMap.put(Integer.valueOf(sd.getScenarioKey()), sd);
        }
    }

    public SheetScenarioData getScenario(int scenarioKey)
    {
        // Looks the key up in the index built by setScenarios; a key with no entry gives null.
        return scenarioDataMap.get(Integer.valueOf(scenarioKey));
    }
}
