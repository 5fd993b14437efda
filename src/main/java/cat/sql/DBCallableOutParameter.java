package cat.sql;

/**
 * CallableStatement OUT parameter class,<br>
 * example:<br>
 * <code>DBCallableOutParameter outParameter = new DBCallableOutParameter(java.lang.Integer.class);<br> 
 *       Integer retValue = (Integer)outParameter.getValue();<br>
 * </code>
 */
public class DBCallableOutParameter {
    /**
     * Holds the exact runtime class of the value. setType and setValue keep the two consistent: a
     * non-null value's class always equals the type.
     */
    private Class    type;
    private Object   value = null;
    
    /**
     * Construction function.
     * @param type the OUT parameter's value Class type
     */
    public DBCallableOutParameter(Class type) {
        setType(type);
    }
    
    /**
     * Construction function.
     * @param value the OUT parameter's value
     */
    public DBCallableOutParameter(Object value) {
        // A Class argument binds to the other constructor, which is more specific. A null value
        // here leaves the type null.
        setValue(value);
    }
    
    /**
     * Sets the Class type of the parameter.
     * @param type OUT parameter's Class type
     * @exception NullPointerException type argument is null
     */
    public void setType(Class type) {
        if (type == null)
            throw new NullPointerException();
        // The match must be exact, since equals is used rather than isAssignableFrom. A value
        // whose class is a subclass of the new type is dropped, e.g. an Integer value after
        // setType(Number.class).
        if (value != null) {
            Class valueType = value.getClass();
            if (!valueType.equals(type))
                value = null;
        }
        this.type  = type;        
    }
    
    /**
     * Gets the Class type of the parameter.
     * @return OUT parameter's Class type
     */
    public Class getType() {
        return type;
    }

    /**
     * Gets the value of the parameter.
     * @return OUT parameter's value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the value of the parameter.
     * @param value OUT parameter's value
     */
    public void setValue(Object value) {
        // A null value keeps the current type. A non-null value replaces the type with its own
        // class, so setValue("x") on an Integer parameter makes the type String.
        if (value != null) {
            Class valueType = value.getClass();
            if (!valueType.equals(type))
                setType(valueType);
        }
        this.value = value;
    }
}
