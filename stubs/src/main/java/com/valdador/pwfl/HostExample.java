// Stand-in for the platform that loads the plug-in: its system parameters, its Spring config, and on Jetty its login
// page, SSO login, home and logout, with the plug-in's DispatcherServlet under /plugin/<key>/*; it starts the AD FS
// stand-in too.
package com.valdador.pwfl;

import adfs.AdfsServer;

import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.RedirectEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

/**
 * Registers this class in one Spring web context that both the DispatcherServlet and the Platform
 * servlet share, so the Authenticator beans found by the component scan serve the platform pages
 * too. System properties are loaded from stubs/host.properties in a static block, before any bean
 * reads db.* or Token.URL. Platform picks the Authenticator bean named by the provider parameter,
 * or otherwise the first one the context returns, and follows that bean's redirections.
 */
@Configuration
@EnableWebMvc
@EnableTransactionManagement
@ComponentScan("com.valdador.lm.authenticator")
public class HostExample {

	static {
		try (InputStream in = new FileInputStream("stubs/host.properties")) {
			System.getProperties().load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Bean
	public DataSource dataSource() {
		return new DriverManagerDataSource(System.getProperty("db.url"), System.getProperty("db.user"),
				System.getProperty("db.password"));
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("com.valdador.lm.authenticator");
		factory.getHibernateProperties().setProperty("hibernate.hbm2ddl.auto", "update");
		return factory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}

	@Bean
	public FreeMarkerConfigurer freeMarkerConfigurer() {
		FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
		configurer.setTemplateLoaderPath("classpath:/templates/");
		return configurer;
	}

	@Bean
	public FreeMarkerViewResolver viewResolver() {
		return new FreeMarkerViewResolver("", ".ftl");
	}

	@Bean(destroyMethod = "stop")
	public AdfsServer adfsServer() throws Exception {
		return new AdfsServer(URI.create(System.getProperty("Token.URL")).getPort());
	}

	public static void main(String[] args) throws Exception {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(HostExample.class);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder plugin = new ServletHolder(new DispatcherServlet(context));
		plugin.setInitOrder(0);
		handler.addServlet(plugin, "/plugin/com.valdador.plugin-lm-authenticator/*");
		handler.addServlet(new ServletHolder(new Platform(context)), "/");
		Server server = new Server(new InetSocketAddress("localhost", 8080));
		server.setHandler(handler);
		server.start();
		server.join();
	}

	/** The platform's pages: the login page, the SSO login, the signed-in home and logout. */
	static class Platform extends HttpServlet {

		private final ApplicationContext context;

		Platform(ApplicationContext context) {
			this.context = context;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String provider = request.getParameter("provider");
			Authenticator authenticator = provider == null
					? context.getBeansOfType(Authenticator.class).values().iterator().next()
					: context.getBean(provider, Authenticator.class);
			switch (request.getRequestURI()) {
			case "/LoginManual.do":
				StringBuilder page = new StringBuilder("<html><body>");
				for (Authenticator each : context.getBeansOfType(Authenticator.class).values()) {
					AuthenticationButton button = each.authenticationButtonDefinition();
					page.append("<a href=\"").append(button.getUrl()).append("\" style=\"");
					button.getStyles().forEach((name, value) -> page.append(name).append(':').append(value).append(';'));
					page.append("\">").append(button.getName()).append("</a>");
				}
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().print(page.append("</body></html>"));
				return;
			case "/api/authentication/sso/login":
				AuthenticationResult result = authenticator.authenticate(request);
				if (result.isAuthenticated()) {
					request.getSession().setAttribute("username", result.getUsername());
					response.sendRedirect("/");
				} else {
					response.sendRedirect(authenticator.getRedirections().get(RedirectEvent.AUTHENTICATION_FAILED));
				}
				return;
			case "/":
				Object username = request.getSession().getAttribute("username");
				if (username == null) {
					response.sendRedirect(authenticator.getRedirections().get(RedirectEvent.AUTOMATIC_LOGOUT));
				} else {
					response.setContentType("text/plain;charset=UTF-8");
					response.getWriter().print("Signed in as " + username);
				}
				return;
			case "/logout":
				request.getSession().invalidate();
				response.sendRedirect(authenticator.getRedirections().get(RedirectEvent.MANUAL_LOGOUT));
				return;
			default:
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}

	}

}
