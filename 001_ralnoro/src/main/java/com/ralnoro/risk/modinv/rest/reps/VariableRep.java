/*
 * Describes one model variable as a bean. It holds a name and description; variable, calculation
 * and data types, each kept as a type value plus a separate name string; flags; a coefficient and
 * a constant; parent variable names; bin and text expression values; summary statistics; a
 * function type with a lag count; knot values with a second parent; and a simulation flag.
 * Accessors store and return values as given, with no checks. It is Serializable with a fixed
 * version id, and its toString prints only a few fields.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.io.Serializable;
import java.math.BigDecimal;

public class VariableRep implements Serializable {

	/**
	 * Fixed so the Java serialized form stays readable across recompiles. Changing it makes
	 * streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -5089453402667515029L;

	private String name;
	private String description;
	
	/**
	 * Each type value has a parallel name string. The class never derives one from the other, so
	 * both must be set for them to agree.
	 */
	private VarType variableType;
	private String variableTypeName;

	private CalcType calculationType;
	private String calculationTypeName;

	private DataType dataType;
	private String dataTypeName;

	/**
	 * Primitive flags are false until set.
	 */
	private boolean crossClass;
	private boolean global;

	/**
	 * coefficient and constValue are independent BigDecimals; either is null if never set.
	 */
	private BigDecimal coefficient;
	private BigDecimal constValue;

	/**
	 * Parent names are plain strings, not references to other VariableRep objects, so nothing here
	 * checks that the named variable exists.
	 */
	private String parentVariableName;
	private String rootParentVariableName;

	private String binValue;
	private String textExpression;
	
	private int n;
	private BigDecimal mean;
	private BigDecimal standardDeviation;

	private FuncType funcType;
	private String funcTypeName;
	/**
	 * Is 0 when no lag is set.
	 */
	private int lagCount;

	/**
	 * A first knot value, a second parent variable name and a second knot value are kept as three
	 * separate fields. Nothing here ties them to parentVariableName.
	 */
	private BigDecimal knotValue1;
	private String parentVariable2Name;
	private BigDecimal knotValue2;
	
	/**
	 * Is false until set; read through isSimulationVariable.
	 */
	private boolean simulationVariable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public VarType getVariableType() {
		return variableType;
	}

	public void setVariableType(VarType variableType) {
		this.variableType = variableType;
	}

	public String getVariableTypeName() {
		return variableTypeName;
	}

	public void setVariableTypeName(String variableTypeName) {
		this.variableTypeName = variableTypeName;
	}

	public CalcType getCalculationType() {
		return calculationType;
	}

	public void setCalculationType(CalcType calcType) {
		this.calculationType = calcType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getCalculationTypeName() {
		return calculationTypeName;
	}

	public void setCalculationTypeName(String calculationTypeName) {
		this.calculationTypeName = calculationTypeName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public BigDecimal getConstValue() {
		return constValue;
	}

	public void setConstValue(BigDecimal value) {
		this.constValue = value;
	}

	public String getParentVariableName() {
		return parentVariableName;
	}

	public void setParentVariableName(String parentVariableName) {
		this.parentVariableName = parentVariableName;
	}

	public String getRootParentVariableName() {
		return rootParentVariableName;
	}

	public void setRootParentVariableName(String rootParentVariableName) {
		this.rootParentVariableName = rootParentVariableName;
	}

	public boolean isCrossClass() {
		return crossClass;
	}

	public void setCrossClass(boolean crossClass) {
		this.crossClass = crossClass;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public FuncType getFuncType() {
		return funcType;
	}

	public void setFuncType(FuncType funcType) {
		this.funcType = funcType;
	}

	public String getFuncTypeName() {
		return funcTypeName;
	}

	public void setFuncTypeName(String funcTypeName) {
		this.funcTypeName = funcTypeName;
	}

	public int getLagCount() {
		return lagCount;
	}

	public void setLagCount(int lagCount) {
		this.lagCount = lagCount;
	}

	public BigDecimal getKnotValue1() {
		return knotValue1;
	}

	public void setKnotValue1(BigDecimal knotValue1) {
		this.knotValue1 = knotValue1;
	}

	public String getParentVariable2Name() {
		return parentVariable2Name;
	}

	public void setParentVariable2Name(String parentVariable2Name) {
		this.parentVariable2Name = parentVariable2Name;
	}

	public BigDecimal getKnotValue2() {
		return knotValue2;
	}

	public void setKnotValue2(BigDecimal knotValue2) {
		this.knotValue2 = knotValue2;
	}

	public String getBinValue() {
		return binValue;
	}

	public void setBinValue(String binValue) {
		this.binValue = binValue;
	}

	public String getTextExpression() {
		return textExpression;
	}

	public void setTextExpression(String textExpression) {
		this.textExpression = textExpression;
	}

	public BigDecimal getMean() {
		return mean;
	}

	public void setMean(BigDecimal mean) {
		this.mean = mean;
	}

	public BigDecimal getStandardDeviation() {
		return standardDeviation;
	}

	public void setStandardDeviation(BigDecimal standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public boolean isSimulationVariable() {
		return simulationVariable;
	}

	public void setSimulationVariable(boolean simulationVariable) {
		this.simulationVariable = simulationVariable;
	}
	
	

	public BigDecimal getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(BigDecimal coefficient) {
		this.coefficient = coefficient;
	}

	@Override
	public String toString() {
		// Prints only name, description, calculationType and dataType, so a ModelRep printout of
		// its variables leaves out values such as coefficients and knots.
		return "VariableRep [name=" + name + ", description=" + description + ", calculationType=" + calculationType
				+ ", dataType=" + dataType + "]";
	}

}
