/*
 * Rejects every request this interceptor sees while the cluster configuration reports the node as
 * a replica, and lets it through otherwise, deciding before any handler runs.
 */
package io.obrelia.eventstore.web.interceptors;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.cluster.ClusterConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class MasterSlaveInterceptor implements HandlerInterceptor {

    private final ClusterConfiguration clusterConfiguration;

    public MasterSlaveInterceptor(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // In replica mode the status code comes from the error code's HTTP mapping, the code
        // itself goes in an "ErrorCode" header, and the exception message is the body text.
        if( clusterConfiguration.isReplica()) {
            EventStoreException exception = new EventStoreException(ErrorCode.NODE_IS_REPLICA, "Sever is running in slave mode");
            response.setStatus(exception.getErrorCode().getHttpCode().value());
            response.addHeader("ErrorCode", ErrorCode.NODE_IS_REPLICA.getCode());
            response.getWriter().write(exception.getMessage());
            // Returning false makes Spring stop the chain here, so neither the handler nor
            // postHandle runs for this request.
            return false;
        }
        return true;
    }

    /**
     * Nothing is needed after handling, so this and afterCompletion do nothing.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }
}
