/*
 * A list of strings whose contains check ignores case, testing each element in turn with
 * equalsIgnoreCase.
 */
package com.calvenor.soundifya.model;

import java.util.ArrayList;

public class ArrayContainsList extends ArrayList<String> {

    /*
	 * (non-Javadoc)
	 * @see java.util.ArrayList#contains(java.lang.Object)
	 */
    @Override
    public boolean contains(Object o) {
        for (String item: this) {
            if (((String)o).equalsIgnoreCase(item))
                return true;
        }

        return false;
    }

}
