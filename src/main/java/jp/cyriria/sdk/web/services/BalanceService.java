package jp.cyriria.sdk.web.services;

import org.androidannotations.annotations.EBean;

/**
 * Nothing calls it yet; WalletService holds it.
 */
@EBean(scope = EBean.Scope.Singleton)
public class BalanceService {
}
