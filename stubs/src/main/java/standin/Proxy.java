// Stand-in for the Velocity proxy: loads a Velocity plug-in with Guice the way Velocity does and runs it in memory.
package standin;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy with one backend server, "lobby". {@link #start()} builds the plug-in named in velocity-plugin.json
 * with Guice and fires ProxyInitializeEvent; {@link #fromServer} hands it the lobby's plug-in messages.
 */
public final class Proxy implements ProxyServer {

    private static final Logger LOG = LoggerFactory.getLogger(Proxy.class);
    private static final ProxyVersion VERSION = new ProxyVersion("Velocity", "Velocity Contributors", "3.3.0-stand-in");

    private final Path root;
    private final ClassLoader pluginLoader;
    private final IntSupplier playerCount;
    private final RegisteredServer lobby;
    private final ServerConnection lobbyConnection;

    private final Set<ChannelIdentifier> channels = new CopyOnWriteArraySet<>();
    private final List<Method> subscribers = new CopyOnWriteArrayList<>();
    private final Set<Future<?>> tasks = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4, daemon("proxy-scheduler"));
    private final ExecutorService events = Executors.newSingleThreadExecutor(daemon("proxy-events"));

    private Description description;
    private PluginContainer container;
    private volatile Object plugin;

    /**
     * @param root         the proxy's folder; the plug-in's data folder is root/plugins/(plug-in id)
     * @param pluginLoader the class loader holding velocity-plugin.json and the plug-in's classes
     * @param toServer     delivers (channel id, data) to the lobby server; false when it could not
     * @param playerCount  how many players are online
     */
    public Proxy(Path root, ClassLoader pluginLoader, BiFunction<String, byte[], Boolean> toServer,
                 IntSupplier playerCount) {
        this.root = root;
        this.pluginLoader = pluginLoader;
        this.playerCount = playerCount;
        this.lobby = (identifier, data) -> Boolean.TRUE.equals(toServer.apply(identifier.getId(), data));
        this.lobbyConnection = new ServerConnection() {};
    }

    /** Loads the plug-in and fires ProxyInitializeEvent on the calling thread. */
    public void start() throws IOException {
        copyDrivers();
        writeBStatsConfig();
        description = readDescription();
        container = () -> description;
        Class<?> mainClass;
        try {
            mainClass = Class.forName(description.main(), true, pluginLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("[proxy] main class " + description.main() + " not found", e);
        }
        Path dataDirectory = root.resolve("plugins").resolve(description.id());
        // Only these five types can be injected here; Velocity also binds its plugin, event and
        // command managers, so a plug-in constructor that asks for those cannot be built by this
        // injector.
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(Proxy.this);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(description.id()));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
                bind(PluginDescription.class).toInstance(description);
                bind(PluginContainer.class).toInstance(container);
            }
        });
        plugin = injector.getInstance(mainClass);
        LOG.info("[proxy] loaded plugin {} {} by {}", description.id(), description.version(), description.authors());
        registerSubscribers();
        fire(new ProxyInitializeEvent());
    }

    /** A plug-in message from the lobby server; fired on the event thread if its channel is registered. */
    public void fromServer(String channelId, byte[] data) {
        // Messages on unregistered channels are dropped here, where Velocity forwards them to the
        // player, and after the event nothing is forwarded either, whatever result a subscriber
        // sets.
        Optional<ChannelIdentifier> channel = channels.stream().filter(c -> c.getId().equals(channelId)).findFirst();
        if (channel.isEmpty()) {
            LOG.debug("[proxy] ignored a message on unregistered channel {}", channelId);
            return;
        }
        PluginMessageEvent event = new PluginMessageEvent(lobbyConnection, channel.get(), data.clone());
        events.execute(() -> fire(event));
    }

    public Set<ChannelIdentifier> registeredChannels() {
        return Collections.unmodifiableSet(channels);
    }

    /** Cancels every task; events already queued still run. */
    public void stop() {
        // No ProxyShutdownEvent is fired here, unlike Velocity, which fires it while shutting
        // down.
        tasks.forEach(task -> task.cancel(true));
        timer.shutdownNow();
        events.shutdown();
        LOG.info("[proxy] stopped");
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return identifiers -> {
            for (ChannelIdentifier identifier : identifiers) {
                channels.add(identifier);
                LOG.info("[proxy] registered channel {}", identifier.getId());
            }
        };
    }

    @Override
    public Scheduler getScheduler() {
        return (owner, runnable) -> {
            if (getPluginManager().fromInstance(owner).isEmpty()) {
                throw new IllegalArgumentException("plugin is not registered");
            }
            return new Task(Objects.requireNonNull(runnable, "runnable"));
        };
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        // The proxy knows one server here, so this list always holds just the lobby.
        return List.of(lobby);
    }

    @Override
    public PluginManager getPluginManager() {
        // Only the one plug-in built in start is known here, while Velocity answers for every
        // loaded plug-in.
        return instance -> instance != null && instance == plugin ? Optional.of(container) : Optional.empty();
    }

    @Override
    public int getPlayerCount() {
        return playerCount.getAsInt();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        // The version is fixed in code here rather than taken from a running proxy build.
        return VERSION;
    }

    /** Puts the JDBC drivers where the plug-in looks for them, so that it never downloads them. */
    private static void copyDrivers() throws IOException {
        String local = System.getProperty("maven.repo.local");
        Path repo = local != null && !local.isBlank() ? Path.of(local)
                : Path.of(System.getProperty("user.home"), ".m2", "repository");
        Path libs = Path.of("plugins", ".libs");
        Files.createDirectories(libs);
        copy(repo.resolve("com/mysql/mysql-connector-j/8.3.0/mysql-connector-j-8.3.0.jar"), libs);
        copy(repo.resolve("org/xerial/sqlite-jdbc/3.45.1.0/sqlite-jdbc-3.45.1.0.jar"), libs);
    }

    private static void copy(Path jar, Path libs) throws IOException {
        Path target = libs.resolve(jar.getFileName());
        if (Files.exists(target)) {
            return;
        }
        if (!Files.exists(jar)) {
            LOG.warn("[proxy] {} is not in the local Maven repository: the plug-in will try to download it", jar);
            return;
        }
        Files.copy(jar, target);
        LOG.info("[proxy] copied {} to {}", jar.getFileName(), libs.toAbsolutePath());
    }

    /** bStats reads root/plugins/bStats/config.txt; this machine has no internet, so sending is off. */
    private void writeBStatsConfig() throws IOException {
        Path config = root.resolve("plugins").resolve("bStats").resolve("config.txt");
        if (Files.exists(config)) {
            return;
        }
        Files.createDirectories(config.getParent());
        Files.write(config, List.of("enabled=false", "server-uuid=" + UUID.randomUUID(), "log-errors=false",
                "log-sent-data=false", "log-response-status-text=false"));
        LOG.info("[proxy] wrote {} with bStats switched off", config);
    }

    private Description readDescription() throws IOException {
        try (InputStream in = pluginLoader.getResourceAsStream("velocity-plugin.json")) {
            if (in == null) {
                throw new IllegalStateException("[proxy] no velocity-plugin.json in the plug-in's class loader");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, Description.class);
            }
        }
    }

    /** Velocity registers the plug-in instance as a listener: each @Subscribe method takes one event. */
    private void registerSubscribers() {
        for (Class<?> c = plugin.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class)) {
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    LOG.warn("[proxy] @Subscribe method {} does not take exactly one event: skipped", method);
                    continue;
                }
                method.setAccessible(true);
                subscribers.add(method);
            }
        }
    }

    private void fire(Object event) {
        // Subscribers run in the order reflection listed them, with no sorting, whereas Velocity
        // orders handlers by the PostOrder given in @Subscribe.
        for (Method method : subscribers) {
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(plugin, event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                LOG.error("[proxy] {} failed on {}", method.getName(), event.getClass().getSimpleName(), cause);
            }
        }
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** What velocity-plugin.json holds. */
    private record Description(String id, String name, String version, String description, List<String> authors,
                               String main) implements PluginDescription {

        @Override
        public Optional<String> getVersion() {
            return Optional.ofNullable(version);
        }
    }

    /** Without delay or repeat it runs once, at once, on a scheduler thread. */
    private final class Task implements Scheduler.TaskBuilder {

        private final Runnable body;
        private long delayMillis;
        private long repeatMillis;

        Task(Runnable body) {
            this.body = body;
        }

        @Override
        public Scheduler.TaskBuilder delay(long time, TimeUnit unit) {
            delayMillis = unit.toMillis(time);
            return this;
        }

        @Override
        public Scheduler.TaskBuilder repeat(long time, TimeUnit unit) {
            repeatMillis = unit.toMillis(time);
            return this;
        }

        @Override
        public ScheduledTask schedule() {
            Runnable safe = () -> {
                try {
                    body.run();
                } catch (Throwable t) {
                    LOG.error("[proxy] a task of {} failed", description.id(), t);
                }
            };
            Future<?> future = repeatMillis > 0
                    ? timer.scheduleAtFixedRate(safe, delayMillis, repeatMillis, TimeUnit.MILLISECONDS)
                    : timer.schedule(safe, delayMillis, TimeUnit.MILLISECONDS);
            tasks.removeIf(Future::isDone);
            tasks.add(future);
            return () -> future.cancel(false);
        }
    }
}
