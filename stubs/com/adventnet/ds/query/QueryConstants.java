/* Stand-in for the framework's query constants: the comparators the publisher uses. */
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
}
