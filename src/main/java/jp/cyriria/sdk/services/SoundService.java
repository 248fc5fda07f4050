/*
 * Singleton bean with no members of its own; it only inherits Service's event bus.
 */
package jp.cyriria.sdk.services;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SoundService extends Service {
}
