/*
 * Hibernate-backed lookup of a UserAuthenticationData row by its cid property, used by
 * AuthenticateServiceImpl to match a token's primarysid to a stored user.
 */
package com.valdador.lm.authenticator.persistence;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("userAuthenticationDataDao")
public class UserAuthenticationDataDaoImpl extends HibernateEditableDao<UserAuthenticationData, Long> implements UserAuthenticationDataDao {
	
	@Override
	@Transactional
	public UserAuthenticationData getUserAuthenticationData(String cId) {
		final DetachedCriteria dc = DetachedCriteria.forClass(UserAuthenticationData.class);
		// "cid" is the entity property name, not a column name.
		dc.add(Restrictions.eq("cid", cId));
		List<UserAuthenticationData> userAuthDataList = findByCriteria(dc);
		// Returns null when nothing matches; with several matches only the first row of an
		// unordered query is returned.
		return userAuthDataList.size() > 0 ? userAuthDataList.get(0) : null;
	}
	
}
