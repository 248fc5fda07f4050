/*
 * Singleton bean that only holds injected references to the platform and to the web transaction
 * and balance services, and declares no methods of its own.
 */
package jp.cyriria.sdk.services;

import jp.cyriria.sdk.web.services.BalanceService;
import jp.cyriria.sdk.web.services.TransactionService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class WalletService {

    @Bean(Platform.class)
    Platform platform;

    @Bean
    TransactionService transactionService;

    @Bean
    BalanceService balanceService;

}
