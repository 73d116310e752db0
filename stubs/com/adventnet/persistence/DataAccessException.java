/* Stand-in for the framework's data access exception. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
}
