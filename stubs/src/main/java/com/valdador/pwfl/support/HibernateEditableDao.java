// Stand-in for the platform's API: a Hibernate DAO that runs criteria on the current session.
package com.valdador.pwfl.support;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class HibernateEditableDao<T, ID> implements EditableDao<T, ID> {

	@Autowired
	private SessionFactory sessionFactory;

	@SuppressWarnings("unchecked")
	protected List<T> findByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
	}

}
