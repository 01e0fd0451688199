/* Stand-in for the model code generation library's execution types: how a model is run. */
package com.ralnoro.risk.codegen.types;

public enum ExecutionType
{
	/** Code generated from the model's variables and coefficients. */
	sasModel,
	/** A stored script read from the model's code location. */
	sasScript
}
