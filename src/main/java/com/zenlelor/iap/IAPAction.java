/*
 * Describes one store request by its kind (fetch items, restore or purchase) plus an optional map
 * of named parameters. The map is created on the first putExtraParam call, and getExtraParam
 * returns null for an absent name or when no map exists.
 */
package com.zenlelor.iap;

import java.util.HashMap;

public class IAPAction {
	enum Type {
		GetItems,
		Restore,
		Purchase
	}

	private Type 					m_Type;
	private HashMap<String, Object>	m_extraParams;

	private IAPAction() {}

	public IAPAction(Type _type, HashMap<String, Object> _extraparams) {
		m_Type 			= _type;
		m_extraParams	= _extraparams;
	}

	public IAPAction(Type _type) {
		m_Type 			= _type;
	}

	public Type getType() {
		return m_Type;
	}

	public Object getExtraParam(String _paramName) {
		if (m_extraParams != null && m_extraParams.containsKey(_paramName)) return m_extraParams.get(_paramName);
		return null;
	}

	public void putExtraParam(String _paramName, Object _paramValue) {
		if (m_extraParams == null) {
			m_extraParams = new HashMap<String, Object>();
		}

		m_extraParams.put(_paramName, _paramValue);
	}
}
