package com.ralnoro.stress.process.parm.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a report produced by code: the macro variables set before the code runs, each
 * a name and value pair, and whether the run reads the current user's data rather than the global
 * data.
 */
public class SasReport extends BaseParm {

	private static final long serialVersionUID = 3514916862853616441L;

	/**
	 * Each entry is a two-element array, name then value, in the order added.
	 */
	private List<String[]> macroVariables = new ArrayList<String[]>();
	/**
	 * False by default, so the run reads the global data.
	 */
	private boolean user;

	public List<String[]> getMacroVariables() {
		return macroVariables;
	}

	public void setMacroVariables(List<String[]> macroVariables) {
		this.macroVariables = macroVariables;
	}

	public void addMacroVariable(String name, String value) {
		macroVariables.add(new String[] { name, value });
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}
}
