// Stand-in for the platform's API: a DAO of entities of type T with ids of type ID.
package com.valdador.pwfl.support;

public interface EditableDao<T, ID> {
}
