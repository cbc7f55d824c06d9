// Stand-in for GTNHLib's @EventBusSubscriber (stubs/, not GTNHLib): the host registers the class's
// static @SubscribeEvent methods.
package com.gtnewhorizon.gtnhlib.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
}
