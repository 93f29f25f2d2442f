package com.selberix.jdbc;

import java.util.ArrayList;

// very basic db support class in order to provide a simple place to
// hold the information

	public class CacheParameter extends Descriptor {
		/**
		 * The modes are plain values, not bit flags, because 5, 6 and 7 overlap the bits of 1, 2
		 * and 4. Compare them with ==.
		 */
		public final static int UNKNOWN					= 0;
		public final static int INPUT					= 1;
		public final static int INPUT_OUTPUT			= 2;
		public final static int OUTPUT					= 4;
		public final static int REPLACED_LITERAL        = 5;
		public final static int DEFAULT_PARAMETER       =6;
		public final static int RETURN_VALUE = 7;
		Object m_value;
		int m_mode;
		boolean m_bound;
		/// The field denotes if the parameter has been matched by the parser or not.
		public boolean m_parsermatched;
		
		/**
		 * Stays null until it is assigned from outside the constructors.
		 */
		public ArrayList<CacheParameter> matchedParameterList;
		
		// the type of parameter (will default to 'c' for a regular parameter)
		char m_paramType;
		
		public boolean m_ExecuteParam = false;
		public int m_ExecConstantType = 0;
		
		/**
		 * A bare value is treated as a replaced literal. m_bound keeps its default of false.
		 */
		public CacheParameter(Object x) {
			m_mode = REPLACED_LITERAL;
			m_value = x;
			m_parsermatched = false;
			matchedParameterList = null;
			
			// mark this parameter as a regular parameter
			// by default
			m_paramType = 'c';
		}

		/// Initializes a new instance of the CacheParameter class. 
		/// 
		public CacheParameter(String val, int mode) {
			m_mode = mode;
			m_value = val;
			m_bound = false;
			m_parsermatched=false;
			matchedParameterList=null;
			
			// mark this parameter as a regular parameter
			// by default
			m_paramType = 'c';
		}
		
		public CacheParameter(int mode) {
			m_mode = mode;
			m_value = null;
			m_parsermatched = false;
			matchedParameterList=null;
			
			// mark this parameter as a regular parameter
			// by default
			m_paramType = 'c';
		}
		
		/// Initializes a new instance of the CacheParameter class. 
		/// 
		/// The type of parameter
		public CacheParameter(int mode, char type) {
			m_mode = mode;
			m_value = null;
			m_parsermatched = false;
			matchedParameterList=null;
			m_paramType = type;
		}
		
		
		/// Initializes a new instance of the CacheParameter class. 
		/// 
		/// The type of parameter
		public CacheParameter(String val, int mode, char type) {
			m_mode = mode;
			m_value = val;
			m_parsermatched = false;
			matchedParameterList=null;
			m_paramType = type;
		}
		
		/// Initializes a new instance of the CacheParameter class. 
		/// 
		public CacheParameter(byte[] bytes, int mode, int dbType, char ptype) {
			m_mode = mode;
			type = dbType;
			m_value = bytes;
			m_bound = false;
			m_parsermatched=false;
			matchedParameterList=null;
			// set the type of parameter
			m_paramType = ptype; 
		}
		
		public void SetName(String sName) {
			name = sName;
		}
		
		public String GetName() {
			return name;
	    }
		
		public int GetMode() {
			return m_mode;
		}

		public void SetMode(int mode) {
			m_mode = mode;
		}
				
		/**
		 * The matched parameter list is shared with the clone, not copied, so changes to it show
		 * in both.
		 */
		public CacheParameter Clone() {
			CacheParameter p1 = new CacheParameter(name, m_mode);
				p1.type = type;
		
				p1.m_value=m_value;
				p1.m_bound=m_bound;
				p1.m_parsermatched=m_parsermatched;
				p1.matchedParameterList=matchedParameterList;
				p1.m_paramType = m_paramType;
				p1.m_ExecuteParam = m_ExecuteParam;
				p1.m_ExecConstantType = m_ExecConstantType;
			
				return p1;
		}
		
		public Object GetValue() {
			return m_value;	    	
		}

		public boolean GetBound() {
			return m_bound;			
		}

		public char GetParamType() {
			// return the type of parameter
			return m_paramType;
		}		
	}
