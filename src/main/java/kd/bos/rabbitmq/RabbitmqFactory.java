/*
 * Opens and caches RabbitMQ connections whose settings come from JVM system properties, each
 * holding properties-format text such as host, user, vhost and SSL options. Callers ask by server
 * key or by region. A region maps to its own "mq.server.<region>" property when that exists and to
 * "mq.server" otherwise. Pooled connections are reused while open, and a closed one is replaced
 * under a class-wide lock. Connection factories are built once per server key and kept for reuse.
 * Every connection shares one consumer dispatch thread pool, sized by whichever configuration
 * first creates it.
 */
package kd.bos.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.context.OperationContextCreator;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RabbitmqFactory {
	/**
	 * Two threads by default; the system flag mq.parallel.disable raises the default to ten.
	 */
	private static final int DEFAULT_THREAD_NUM = Boolean.getBoolean("mq.parallel.disable") ? 10 : 2;
	private static Logger logger = Logger.getLogger(RabbitmqFactory.class);
	/**
	 * Caches one ConnectionFactory per server key, so settings read on first use stay fixed for
	 * later connections to that key.
	 */
	private static final ConcurrentHashMap<String, ConnectionFactory> SERVERKEY_FACTORY_MAP = new ConcurrentHashMap<String, ConnectionFactory>();
	//连接池
    private static ConcurrentHashMap<String, Connection> poolMap = new ConcurrentHashMap<>();
    //消费while轮询池
    private static volatile ExecutorService consumerDispatchPool;//线程数可由threadNumber配置
    /**
     * Guards only the lazy creation of consumerDispatchPool; pool map updates synchronize on the
     * class instead.
     */
    private static final Object LOCKER = new Object();
    //每个server key 对应的默认连接数
    private static int maxConnectionSize = 2;
    static {
        // The system property can only raise the per-server connection count, so it is never below
        // 2.
        Integer maxSize = Integer.getInteger("mq.rabbitmq.connection.max.size", maxConnectionSize);
        //最小为2
        maxConnectionSize = Math.max(maxSize, maxConnectionSize);
    }

    /**
     * Returns one shared connection per server key, with no region slotting.
     */
    public static Connection getConnection(String serverKey) {
        OperationContextCreator.getOrCreateForMq();
        // This unlocked check lets an open connection be returned without contention; only a
        // missing or closed connection falls through to the lock.
        if (poolMap.containsKey(serverKey)) {
            Connection con = poolMap.get(serverKey);
            if (con != null && con.isOpen()) {
                return con;
            }
        }
        // 双重检查锁
        synchronized (RabbitmqFactory.class) {
            // The check is repeated under the lock because another thread may have replaced the
            // connection since the first check.
            if (poolMap.containsKey(serverKey)) {
                Connection con = poolMap.get(serverKey);
                if (con.isOpen()) {
                    return con;
                } else {
                    // The closed connection is dropped from the pool and closed quietly before a
                    // replacement is created, so a close failure cannot block the rebuild.
                    poolMap.remove(serverKey);
                    IOUtils.closeQuietly(con);
                }
            }
            // get one new rabbit connection
            try {
                Connection client = createConnection(serverKey);
                poolMap.put(serverKey, client);
                return client;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
            }
        }
    }
    
    /**
	 * 连接取用策略为：默认数量连接+schedule定时连接
	 * @param region 区域标识
	 * @return 该区域绑定的连接
	 */
	public static Connection getConnectionByRegion(String region) {
	    OperationContextCreator.getOrCreateForMq();
		String regionServerKey = getRegionServerKey(region);
		//region pool key,某一region与某一连接绑定，每个mq.server对应默认数量连接
		int index = Math.abs(region.hashCode() % maxConnectionSize);
		String key = regionServerKey + "_" + index;
		//是否将schedule连接独立
		if (region.equals("schedule") && Boolean.getBoolean("mq.rabbitmq.schedule.connection.alone.enable")) {
		    //定时连接池
		    key = regionServerKey + "_schedule";
		}
		if (poolMap.containsKey(key)) {
			Connection con = poolMap.get(key);
			if (con != null && con.isOpen()) {
				return con;
			}
		}
		// 双重检查锁
		synchronized (RabbitmqFactory.class) {
			if (poolMap.containsKey(key)) {
				Connection con = poolMap.get(key);
				if (con.isOpen()) {
					return con;
				}else {
					poolMap.remove(key);
					IOUtils.closeQuietly(con);
				}
			}
			//get one new rabbit connection
			try {
			    //获取实际的连接信息
			    String serverKey = getRegionServerKey(region); 
				// The connection is built from the server key's settings but pooled under the slot
				// key, so several slots reuse the same cached factory.
				Connection client = createConnection(serverKey);
				poolMap.put(key, client);
				return client;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
			}
		}
	}
    
	private static Connection createConnection(String serverKey) {
	    // The property value is the whole configuration as properties text, and Properties.load
	    // parses it below.
	    String serverInfo = System.getProperty(serverKey);
        if (serverInfo == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration, "rabbit server not config for " + serverKey);
        }
        Properties prop = new Properties(); 
        StringReader reader = new StringReader(serverInfo);
        try {
            prop.load(reader);
            //进行初始化ExecutorService
            ExecutorService es = getExecutorService(prop);
            //ConnectionFactory
            ConnectionFactory factory = getConnectionFactory(serverKey, prop);
            Connection connection = factory.newConnection(es);
            return wrap(connection);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
        }
	}
	
	private static ConnectionFactory getConnectionFactory(String serverKey, Properties prop)
			throws KeyManagementException, NoSuchAlgorithmException {
		// Double-checked lookup: the cached factory is returned without locking, and only the
		// first caller for a key builds one.
		ConnectionFactory factory = SERVERKEY_FACTORY_MAP.get(serverKey);
		if (factory != null) {
			return factory;
		}
		synchronized (SERVERKEY_FACTORY_MAP) {
			factory = SERVERKEY_FACTORY_MAP.get(serverKey);
			if (factory == null) {
				factory = new ConnectionFactory();
				// 服务器地址
				String value = Objects.requireNonNull(prop.getProperty("host"), "host can't be empty.");
				factory.setHost(value);
				// 端口。示例：5672
				value = prop.getProperty("port");
				// A blank or absent port leaves the client library's default port in place.
				if (value != null && value.trim().length() > 0) {
					factory.setPort(Integer.parseInt(value.trim()));
				}
				// 用户名
				value = Objects.requireNonNull(prop.getProperty("user"), "user can't be empty.");
				factory.setUsername(value);
				// 密码，需解密
				value = prop.getProperty("password");
				// The password is stored encoded in the configuration and decoded before use.
				value = Encrypters.decode(value);
				factory.setPassword(value);
				// 虚拟主机名
				value = Objects.requireNonNull(prop.getProperty("vhost"), "vhost can't be empty.");
				factory.setVirtualHost(value);
				// 设置channel的rpc超时时间。默认60秒
				value = prop.getProperty("rpc.timeout", "60000");
				factory.setChannelRpcTimeout(Integer.parseInt(value));
				// 设置连接超时时间。默认3秒
				value = prop.getProperty("connection.timeout", "3000");
				factory.setConnectionTimeout(Integer.parseInt(value));
				// 是否开启SSL认证访问
				value = prop.getProperty("ssl.enable", "false");
				if (Boolean.parseBoolean(value)) {
					// 是否开启SSL证书认证
					String certificate = prop.getProperty("certificate.enable", "false");
					// With certificate auth enabled, client and trust keystores are loaded from
					// files. Otherwise SSL uses the JVM default context, which verifies the server
					// against the default trust store.
					if (Boolean.parseBoolean(certificate)) {
						String clientPath = FileUtils.checkFileUrl(Objects.requireNonNull(prop.getProperty("ssl.certificate.clientPath"), "ssl.certificate.clientPath can't be empty."));
						String trustPath = FileUtils
								.checkFileUrl(Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPath"), "ssl.certificate.trustPath can't be empty."));
						String sslClientPassword = Objects.requireNonNull( prop.getProperty("ssl.certificate.keyPassword"), "ssl.certificate.keyPassword can't be empty.");
						String sslTruststorePassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPassword"), "ssl.certificate.trustPassword can't be empty.");
						SSLContext sslContext = initSslSupport(clientPath, trustPath, sslClientPassword, sslTruststorePassword);
						factory.useSslProtocol(sslContext);
					} else {
						// 使用JVM默认信任库校验服务端证书
						factory.useSslProtocol(SSLContext.getDefault());
					}
				}
				// 是否使用EXTERNAL认证机制
				if ("EXTERNAL".equalsIgnoreCase(prop.getProperty("auth.mechanism"))) {
					// EXTERNAL lets the broker authenticate the client from its TLS certificate
					// instead of the username and password.
					factory.setSaslConfig(DefaultSaslConfig.EXTERNAL);
				}
				SERVERKEY_FACTORY_MAP.putIfAbsent(serverKey, factory);
			}
		}
		return factory;
	}
	
	private static ExecutorService getExecutorService(Properties prop) {
		// 消费连接轮询线程池...
		if (consumerDispatchPool != null) {
			return consumerDispatchPool;
		}
		synchronized (LOCKER) {
			// Only the first caller's threadNumber sizes the pool; threadNumber in configurations
			// read later is ignored.
			if (consumerDispatchPool == null) {
				String str = prop.getProperty("threadNumber");
				int threadNum = DEFAULT_THREAD_NUM;
				if (str != null) {
					threadNum = Integer.parseInt(str.trim());
				}
				ExecutorService es = Executors.newFixedThreadPool(threadNum, new ThreadFactory() {
					private AtomicInteger atomicInteger = new AtomicInteger(0);

					@Override
					public Thread newThread(Runnable r) {
						// Threads are numbered from 1 in creation order, such as
						// "MQ-rabbit-pool-1".
						return new Thread(r, "MQ-rabbit-pool-" + atomicInteger.incrementAndGet());
					}
				});
				// The pool is wrapped through ThreadLifeCycleManager before being published to the
				// volatile field.
				consumerDispatchPool = ThreadLifeCycleManager.wrapExecutorService(es);
			}
		}
		return consumerDispatchPool;
	}
	
	/**
	 * Every newly created connection passes through here, and it is currently returned as is.
	 */
	private static Connection wrap(Connection connection) {
		return connection;
	}
	
	private static SSLContext initSslSupport(String clientPath, String trustPath, String sslClientPassword, String sslTruststorePassword) {
		SSLContext sslContext = null;
		// Both keystore streams are closed by try-with-resources, even if loading fails.
		try (FileInputStream clientPathStream = new FileInputStream(clientPath); FileInputStream trustPathStream = new FileInputStream(trustPath);) {
			// Passwords are trimmed, so leading or trailing spaces in the configuration do not
			// reach the keystore.
			char[] clientPassphrase = sslClientPassword.trim().toCharArray();
			// The client key store must be PKCS12 and the trust store JKS. Any load or init
			// failure is logged and rethrown as KDException, so no partially initialized context
			// is returned.
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(clientPathStream, clientPassphrase);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, clientPassphrase);
			char[] trustPassphrase = sslTruststorePassword.trim().toCharArray();
			KeyStore tks = KeyStore.getInstance("JKS");
			tks.load(trustPathStream, trustPassphrase);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(tks);
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			logger.error("SSL auth error,check ssl config please. error message: " + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
		}
		return sslContext;
	}
	
	private static String getRegionServerKey(String region) {
		String serverKey = "mq.server." + region;
		// A region has its own server only when the system property "mq.server.<region>" is set.
		// For example, region "schedule" uses "mq.server.schedule" if present and falls back to
		// "mq.server" otherwise.
		String server = System.getProperty(serverKey);//尝试获取各个region下的服务器配置信息
		if (server != null) {
			return serverKey;
		}
		return "mq.server";
	}

}
