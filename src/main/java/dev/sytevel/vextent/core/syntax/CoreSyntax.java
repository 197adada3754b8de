/*
 * Registers every core syntax group with the Registry under the owner "core", then restores the
 * previous owner so later registrations are attributed as before.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.ext.HttpAccess;
import dev.sytevel.vextent.core.ext.JavaBridge;

public final class CoreSyntax {
	private CoreSyntax() {}
	
	public static void register(Registry r) {
		String prev = r.owner;
		r.owner = "core";
		CoreConditions.register(r);
		CoreExpressions.register(r);
		CoreFunctions.register(r);
		CoreProperties.register(r);
		CoreEffects.register(r);
		JavaBridge.register(r);
		HttpAccess.register(r);
		r.owner = prev;
	}
}
