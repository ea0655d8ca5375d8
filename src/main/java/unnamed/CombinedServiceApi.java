package unnamed;

/**
 * 组合 {@link ServiceLifecycle} 与 {@link ServiceConnector} 的接口。
 */
public interface CombinedServiceApi extends ServiceLifecycle, ServiceConnector {
}
