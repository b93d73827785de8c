/*
 * Decides whether a TestResult matches one rule from a filter XML element, and which evaluation
 * value applies if it does. initalize reads the operator name, then parses the value attribute
 * into the type REQUIRED_ARGUMENT lists for that operator, or starts an empty list that
 * addListItem fills from nested item tags. verify then rejects an empty list. isMatching applies
 * the operator to result.data, and evaluate turns the outcome into nEvaluationIfMatches or a fixed
 * fallback.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class ResultEvaluationFilter extends SerializableObject {

	private static final long serialVersionUID = -8901296843343266995L;

	/**
	 * The constants are indexes into STR_ATT_VALUE and REQUIRED_ARGUMENT, so all three must keep
	 * the same order. NUM_OF equals the 18 entries in each array.
	 */
	interface Operator {
		
		int REGEX = 0;
		int EQUALS = 1;
		int NOT_EQUALS = 2;
		int STARTS_WITH = 3;
		int ENDS_WITH = 4;
		int CONTAINS = 5;
		int NOT_CONTAINS = 6;
		int LIST_CONTAINS = 7;
		int LIST_NOT_CONTAINS = 8;
		int LIST_CONTAINS_STARTS_WITH = 9;
		int SMALLER = 10;
		int GREATER = 11;
		int SMALLER_EQ = 12;
		int GREATER_EQ = 13;
		int IS_TRUE = 14;
		int ALWAYS_MATCH = 15;
		int IS_NULL = 16;
		int IS_NOT_NULL = 17;
		
		int NUM_OF = 18;
		
		static final String[] STR_ATT_VALUE = {
			"regex",
			"equals",
			"not_equals",
			"starts_with",
			"ends_with",
			"string_contains",
			"string_not_contains",
			"list_contains",
			"list_not_contains",
			"list_contains_starts_with",
			"smaller",
			"greater",
			"smaller_eq",
			"greater_eq",
			"is_true",
			"always_match",
			"is_null",
			"is_not_null"  
		};
		
		static final Class<?>[] REQUIRED_ARGUMENT = {
				String.class, //REGEX,
				String.class, //EQUALS,
				String.class, //NOT_EQUALS,
				String.class, //STARTS_WITH,
				String.class, //ENDS_WITH,
				String.class, //CONTAINS,
				String.class, //NOT_CONTAINS,
				List.class, //LIST_CONTAINS,
				List.class, //LIST_NOT_CONTAINS,
				List.class, //LIST_CONTAINS_STARTS_WITH,
				Double.class, //SMALLER,
				Double.class, //GREATER,
				Double.class, //SMALLER_EQ,
				Double.class, //GREATER_EQ,
				null, //IS_TRUE,
				null, //ALWAYS_MATCH,
				null, //IS_NULL
				null //IS_NOT_NULL
			};
		
	}
	
	private int nOperator;
	
	/**
	 * Holds a String, a Double or an ArrayList of String depending on the operator, or null for
	 * operators that take no value.
	 */
	private Object comparisonValue;
	int nEvaluationIfMatches; 
	int nMessageResId; 
	
	public String sSolutionName = null;
	Solution solution = null;
	
	void initalize(Attributes attrs) {
		
		// The returned number is used both as an index into REQUIRED_ARGUMENT and for comparison
		// with the Operator constants.
		nOperator = XMLUtils.getAttributeEnum(attrs, "operator", "filter", Operator.STR_ATT_VALUE);
		
		if (Operator.REQUIRED_ARGUMENT[nOperator] == null) {
			
			comparisonValue = null;
		} else if (Operator.REQUIRED_ARGUMENT[nOperator].equals(String.class)) {
			
			comparisonValue = XMLUtils.getAttribute(attrs, "value", "filter");
		} else if (Operator.REQUIRED_ARGUMENT[nOperator].equals(Double.class)) {
			
			// Double.valueOf throws NumberFormatException for non-numeric text, while a value of
			// "3" becomes 3.0.
			comparisonValue = Double.valueOf(XMLUtils.getAttribute(attrs, "value", "filter"));
		} else if (Operator.REQUIRED_ARGUMENT[nOperator].equals(List.class)) {
			
			comparisonValue = new ArrayList<String>();
		} else {
			throw new RuntimeException("Operator "+ Operator.STR_ATT_VALUE[nOperator] + " requires unhandled type of argument!");
		}
		
		nEvaluationIfMatches = XMLUtils.getAttributeEnum(attrs, "evaluation", "filter", TestResult.Evaluation.STR_ATT_VALUE);
		nMessageResId = XMLUtils.getOptionalResIdOfAttribute(attrs, "message", "string");
		
		// The solution attribute is optional. When present, it must name a fix known to
		// DiagnosticsModel, or configuration fails.
		sSolutionName = attrs.getValue("solution");
		if (sSolutionName != null) {
			if (solution == null) {
				solution = DiagnosticsModel.get().getFixByName(sSolutionName);
			}
			
			if (solution == null) {
				throw new ConfigurationException("Solution name '" + sSolutionName + "' does not correspond to any troubleshooter dialog or fix!");
			}
		}
	}

	@SuppressWarnings("unchecked")
	void addListItem(String value) throws ConfigurationException {
		
		// Items are accepted only for the three list operators. The null check keeps equals from
		// being called on a null entry.
		if (Operator.REQUIRED_ARGUMENT[nOperator] != null && Operator.REQUIRED_ARGUMENT[nOperator].equals(List.class)) {
			
			((ArrayList<String>) comparisonValue).add(value);
		} else {
			throw new ConfigurationException("Only filters requiring list can accept list listItems as nested tags!");
		}
	}
	
	@SuppressWarnings("unchecked")
	void verify() throws ConfigurationException {
		
		// Runs when the filter element closes, after all its item tags were added, so a list
		// operator with no items fails here.
		if (Operator.REQUIRED_ARGUMENT[nOperator] != null && Operator.REQUIRED_ARGUMENT[nOperator].equals(List.class)) {
			if (((ArrayList<String>) comparisonValue).isEmpty()) {
				throw new RuntimeException("List of values can't be empty for operator '" + Operator.STR_ATT_VALUE[nOperator] + "'!");
			}
		}
	}	
	
	public int evaluate(TestResult result) {
		
		return isMatching(result) ? nEvaluationIfMatches : 7;
	}
	
	@SuppressWarnings("unchecked")
	public boolean isMatching(TestResult result) {
		
		// ALWAYS_MATCH is checked before the null test, so it matches even when result.data is
		// null.
		if (nOperator == Operator.ALWAYS_MATCH) {
			return true;
		}
		
		// With null data only IS_NULL matches, and every other operator returns false without
		// being applied.
		if (result.data == null) {
			
			if (nOperator == Operator.IS_NULL) {
				return true;
			} else if (nOperator == Operator.IS_NOT_NULL) {
				return false;
			} 
			
			return false;
		}
		
		if (nOperator == Operator.IS_NULL) {
			return false;
		} else if (nOperator == Operator.IS_NOT_NULL) {
			return true;
		} 
		
		try {
			switch (nOperator) {
				case Operator.REGEX: {
					// String.matches requires the whole text to match: data "abc" matches "a.c"
					// but not "b".
					return result.data.toString().matches((String) comparisonValue);
				}
				
				case Operator.EQUALS: {
					// The comparison uses the data's toString, so a Double 1.0 compares as "1.0"
					// and equals "1" is false.
					return result.data.toString().equals((String) comparisonValue);
				}
				
				case Operator.NOT_EQUALS: {
					return !result.data.toString().equals((String) comparisonValue);
				}
				
				case Operator.STARTS_WITH: {
					return result.data.toString().startsWith((String) comparisonValue);
				}
				
				case Operator.ENDS_WITH: {
					return result.data.toString().endsWith((String) comparisonValue);
				}
				
				case Operator.CONTAINS: {
					return result.data.toString().contains((String) comparisonValue);
				}
				
				case Operator.NOT_CONTAINS: {
					return !result.data.toString().contains((String) comparisonValue);
				}
				
				case Operator.LIST_CONTAINS: {
					// List operators cast the data itself to String. Non-String data raises
					// ClassCastException, which the catch below rethrows as a RuntimeException.
					return ((List<String>) comparisonValue).contains((String) result.data);
				}
				
				case Operator.LIST_NOT_CONTAINS: {
					return !((List<String>) comparisonValue).contains((String) result.data);
				}
				
				case Operator.LIST_CONTAINS_STARTS_WITH: {
					List<String> listValues = (List<String>) comparisonValue;
					String data = (String) result.data;

					for (String item : listValues) {
						// Tests whether a list item begins with the data, not the reverse: with
						// item "abcdef", data "abc" gives true and data "abcdefg" gives false.
						if (item.startsWith(data)) {
							return true;
						}
					}
					
					return false;
				}
				
				case Operator.SMALLER: {
					// The negated ternary reduces to the plain comparison: data 3.0 against value
					// 5.0 gives 3.0 < 5.0 true, then the ternary false, then the negation true.
					return !((Double) result.data < (Double) comparisonValue ? false : true);
				}
				
				case Operator.GREATER: {
					return !((Double) result.data > (Double) comparisonValue ? false : true);
				}
				
				case Operator.SMALLER_EQ: {
					return !((Double) result.data <= (Double) comparisonValue ? false : true);
				}
				
				case Operator.GREATER_EQ: {
					return !((Double) result.data >= (Double) comparisonValue ? false : true);
				}
				
				case Operator.IS_TRUE: {
					return (Boolean) result.data;
				}
				
				default: {
					throw new RuntimeException("Unhandled filter operator " + nOperator + " (" + Operator.STR_ATT_VALUE[nOperator] + ")!");
				}
			}
		} catch (Exception e) {
			// Every exception, including the unhandled-operator one from default, is replaced by a
			// RuntimeException that carries only the message text.
			throw new RuntimeException("Couldn't apply filter '" + Operator.STR_ATT_VALUE[nOperator] + "': " + e.getMessage());
		}
	}

	@Override
	protected void initializeTransientFields() {
		
	}
	
}
