/*
 * Lets a holder hand out its current GroupNode scope.
 */
package com.dallania.ui;

import com.dallania.config.GroupNode;

public interface ScopeProvider {
	GroupNode getScope();
}
