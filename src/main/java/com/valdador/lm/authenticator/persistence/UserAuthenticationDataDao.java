/*
 * Data access for UserAuthenticationData entities, adding a lookup by cid.
 */
package com.valdador.lm.authenticator.persistence;

import com.valdador.pwfl.support.EditableDao;

public interface UserAuthenticationDataDao extends EditableDao<UserAuthenticationData, Long>{
	
	public UserAuthenticationData getUserAuthenticationData(String cId);
	
}
