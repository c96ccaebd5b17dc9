/*
 * Registers an empty component for the role-mapping interface.
 */
package com.dortedex.aam.admin.orm.dao;

import org.springframework.stereotype.Component;

@Component
public class SecRoleMapsDaoImpl implements SecRoleMapsDao {
}
