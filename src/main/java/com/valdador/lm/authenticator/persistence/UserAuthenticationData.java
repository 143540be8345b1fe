/*
 * Maps one table row that ties a cid, distinguished name and org unit to a login.
 */
package com.valdador.lm.authenticator.persistence;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Entity
@Data
public class UserAuthenticationData {

	@Id
	private Long id;
	private String cid;
	private String distinguishedName;
	private String orgUnit;
	private String login;

}
