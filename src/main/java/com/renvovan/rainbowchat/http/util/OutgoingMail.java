/*
 * Builds and sends one SMTP mail with an HTML body and optional file attachments, configured
 * through the constructor or setters and then sent by send(). send() writes the server settings
 * into the JVM system properties and gets a mail session, using an authenticator built from the
 * stored user name and password when authentication is on. It then assembles a multipart message,
 * with the body first and then one part per queued attachment, and delivers it over an SMTP
 * transport. Queued attachments are cleared once their parts are built, so a later send does not
 * repeat them. Failures are logged with the password masked and then rethrown.
 */
package com.renvovan.rainbowchat.http.util;

import com.eva.framework.utils.LoggerFactory;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class OutgoingMail{
	private String smtpServer;		// smtp验证服务器
	private String from;			// 发件人email
	private String displayName;		// 发件人显示名字.（指定当收件人收到发件人的邮件时，邮件在【发件人】处显示的名字， 此名字可由用户更改）
	private boolean ifAuth = true;	// 是否需要身份验证 true|false
	private String username;		// 用户名
	private String password;		// 密码
	private String to;				// 收件人
	private String subject;			// 邮件标题
	private String content;			// 邮件内容（纯文本方式or HTML形式的正文）
	private String smtpPort = "25";	// smtp验证服务器端口。默认25
	private boolean supportSSL = false;// 是否支持安全连接
	/**
	 * Holds plain path strings or Attachfile objects. send handles both kinds; any other element
	 * is logged and given an empty path.
	 */
	private Vector attachFiles = new Vector();// 附件文件集合

	private boolean canDebug;			// 是否需要debug

	// ********************************************************************************************************
	
	/**
	 * 邮件发送初始化自带。
	 */
	public OutgoingMail(){
		this.ifAuth = true;// 默认需要身份验证
		this.canDebug = false;// 默认不需要debug
	}

	/**
	 * 发件人对象的构造方法。
	 */
	public OutgoingMail(String smtpServer, String from, String displayName
			, String userName, String password
			, String to, String subject, String content, String smtpPort, boolean supportSSL){
		this.smtpServer = smtpServer;
		this.from = from;
		this.displayName = displayName;
		// The full constructor always turns authentication on; call setIfAuth(false) afterwards to
		// send without a login.
		this.ifAuth = true;
		this.username = userName;
		this.password = password;
		this.to = to;
		this.subject = subject;
		this.content = content;
		
		// A null or empty port is accepted here, because send falls back to port 25 in that case.
		this.smtpPort = smtpPort;
		this.supportSSL = supportSSL;
	}
	
	/**
	 * 
	 * 发送邮件。
	 * @return 邮件发送结果。该HashMap中的key分别有：
	 * “state”，表示邮件发送的结果，成功或者失败；
	 * “message”，表示邮件发送的结果信息；
	 * @throws Exception 当邮件发送过程中出错时
	 */
	public HashMap send() throws Exception {
		// Returned only on success, because both catch blocks rethrow. Callers therefore see
		// "state" as success with "message" set, and failures reach them as exceptions.
		HashMap result = new HashMap();
		result.put("state", "success");
		
		// These are the JVM-wide system properties, so the host, port and auth settings written
		// here stay set for any later send and for other code that reads them; the SSL settings
		// are removed again by a send without SSL.
		Properties props = System.getProperties();// 获取系统环境
		props.put("mail.smtp.host", this.smtpServer);// 邮件服务器
		// Example: smtpPort "" or null gives "25", while "465" is used as given.
		String port = smtpPort==null||smtpPort.length()==0?"25":smtpPort;
		props.setProperty("mail.smtp.port", port);
		
		if(this.supportSSL) {
			MailSSLSocketFactory sslSocketFactory = null;
			try {
				sslSocketFactory = new MailSSLSocketFactory();
				// With trust-all-hosts off, the server's certificate is still checked against the
				// host.
				sslSocketFactory.setTrustAllHosts(false);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.ssl.socketFactory", sslSocketFactory);
		} else {
			props.remove("mail.smtp.ssl.enable");
			props.remove("mail.smtp.ssl.socketFactory");
		}
		
		Authenticator auth = null;
		Session session = null;
		if (this.ifAuth) {
			props.put("mail.smtp.auth", "true");
			// The authenticator hands the session the stored user name and password when the
			// server asks for a login.
			auth = new SmtpAuthImpl(this.username, this.password);
			session = Session.getDefaultInstance(props, auth);// 获取默认的session对象
		} else {
			props.put("mail.smtp.auth", "false");
			session = Session.getDefaultInstance(props, null);
		}

		session.setDebug(this.canDebug);// 设置debug模式
		try{
			MimeMessage message = new MimeMessage(session);// 创建邮件对象
			try{
				// InternetAddress encodes a non-ASCII display name. An unsupported charset is
				// printed and then rethrown.
				message.setFrom(new InternetAddress(this.from, this.displayName));// 发件人
			}catch (UnsupportedEncodingException e){
				e.printStackTrace();
				throw e;
			}
			
			// Only one TO recipient is set, so to must hold a single address that InternetAddress
			// can parse. Otherwise an AddressException, which is a MessagingException, goes to the
			// catch below.
			InternetAddress[] receiver = new InternetAddress[1];// 收件人
			receiver[0] = new InternetAddress(this.to);
			message.setRecipients(Message.RecipientType.TO, receiver);
			
			message.setSubject(this.subject);// 邮件主题
			
			Multipart multipart = new MimeMultipart();// 向multipart对象中添加邮件正文

			MimeBodyPart contentPart = new MimeBodyPart();// 普通的邮件文本
			// The body is always sent as UTF-8 HTML, even when the text is plain; content must not
			// be null here.
			contentPart.setContent(this.content.toString(), "text/html;charset=UTF-8");// html
			multipart.addBodyPart(contentPart);

			// 是否有附件
			if (!this.attachFiles.isEmpty()) {
				Enumeration attachFileEnum = this.attachFiles.elements();
				while (attachFileEnum.hasMoreElements()) {
					MimeBodyPart mbp = new MimeBodyPart();
					
					// 取到附件及附件名
					Object attachfile = attachFileEnum.nextElement();
					
					String fileName = "";
					String filePath = "";
					boolean ifAttach = false;
					// An Attachfile supplies both the path and the name shown in the mail. A bare
					// String is only a path, and the name is taken from the file itself.
					if (attachfile instanceof Attachfile){
						filePath = ((Attachfile)attachfile).getFilePath();
						fileName = ((Attachfile)attachfile).getFileName();
						ifAttach = true;
					}else{
						if(attachfile instanceof String){
							filePath = attachfile.toString();
						}else{
							String logText ="【邮件数据准备中】"
									+"smtp="+this.smtpServer
									+",port="+this.smtpPort
									+",uname="+this.username
									+",psw=******"
									+"(SSL? "+this.supportSSL+")"
									+", message=" + "未知附件文件信息对象！"+attachfile;
							LoggerFactory.getLog().debug(logText);
						}
					}
					FileDataSource fds = new FileDataSource(filePath);
					// 将所取附件加入到mbp
					mbp.setDataHandler(new DataHandler(fds));
					// 将附件名也加入到mbp
					String fileReallyName = ifAttach?fileName:fds.getName();// 附件在邮件中的文件名

					// encodeText turns a non-ASCII name into an RFC 2047 encoded word so mail
					// clients can display it.
					mbp.setFileName(MimeUtility.encodeText(fileReallyName));
					// 向multipart对象中添加关系部分
					multipart.addBodyPart(mbp);
				}
				// The queue is cleared only after every part is built. If an exception is thrown
				// while building, the queued files stay for the next send.
				this.attachFiles.removeAllElements();
			}
			message.setContent(multipart);// 向message对象中添加邮件的各个部分内容，包括文本内容和附件
			message.setSentDate(new Date());// 设置发送日期
			// saveChanges updates MIME headers such as Content-Type from the parts before the
			// message is sent.
			message.saveChanges();
			Transport transport = session.getTransport("smtp");// 获取Transport对象
			
			LoggerFactory.getLog().debug("【正在发送邮件】"
					+"smtp="+this.smtpServer
					+",port="+this.smtpPort
					+",uname="+this.username
					+",psw=******"
					+"(SSL? "+this.supportSSL+")");

			// Host and credentials are passed directly here; the port comes from the
			// mail.smtp.port property set above.
			transport.connect(this.smtpServer, this.username, this.password);// 链接远程邮件服务器
			try {
				transport.sendMessage(message, message.getAllRecipients());// 发送邮件
			} finally {
				// close runs in finally, so the connection is released even when sendMessage
				// throws.
				transport.close();// closing an open connection.
			}
		}
		catch(AuthenticationFailedException e){
			result.put("state", "failed");
			String errorText = "邮件发送失败！错误原因：\n身份验证错误!";
			String logText ="【邮件发送失败】"
					+"smtp="+this.smtpServer
					+",port="+this.smtpPort
					+",uname="+this.username
					+",psw=******"
					+"(SSL? "+this.supportSSL+")"
					+", message=" + errorText;
			LoggerFactory.getLog().debug(logText, e);

			throw e;
		}
		catch(MessagingException e){
			String errorText = "邮件发送失败！错误原因：\n" + e.getMessage();
			result.put("state", "failed");
			String logText ="【邮件发送失败】"
					+"smtp="+this.smtpServer
					+",port="+this.smtpPort
					+",uname="+this.username
					+",psw=******"
					+"(SSL? "+this.supportSSL+")"
					+", message=" + errorText;
			LoggerFactory.getLog().debug(logText, e);

			// getNextException carries a chained cause, such as a socket or SSL error, that
			// getMessage may not show.
			Exception ex = e.getNextException();
			if (ex != null){
				LoggerFactory.getLog().debug(ex.toString(), ex);
			}
			throw e;
		}

		result.put("message", "邮件发送成功！");

		return result;
	}
		
	
	public void setSmtpServer(String smtpServer){
		this.smtpServer = smtpServer;
	}

	public void setFrom(String from){
		this.from = from;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setIfAuth(boolean ifAuth){
		this.ifAuth = ifAuth;
	}

	public void setUserName(String userName){
		this.username = userName;
	}

	public void setPassword(String password){
		this.password = password;
	}

	public void setTo(String to){
		this.to = to;
	}

	public void setSubject(String subject){
		this.subject = subject;
	}

	public void setContent(String content){
		this.content = content;
	}

	/**
	 * Both overloads only queue the file; nothing is read until send builds the parts.
	 */
	public void addAttachfile(String file){
		this.attachFiles.addElement(file);
	}
	public void addAttachfile(Attachfile file){
		this.attachFiles.addElement(file);
	}

	public boolean isCanDebug() {
		return canDebug;
	}

	public void setCanDebug(boolean canDebug) {
		this.canDebug = canDebug;
	}

	/**
	 * 
	 * 用来验证登录smtp邮件服务器用户的用户名和密码。
	 */
	public class SmtpAuthImpl extends javax.mail.Authenticator {
		private String userName;
		private String password;

		/**
		 * Keeps its own copies of the credentials, so later setUserName or setPassword calls on
		 * the outer object do not change an authenticator already created.
		 */
		public SmtpAuthImpl(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication(){
			return new PasswordAuthentication(this.userName, this.password);
		}
	}

	/**
	 * 附件信息：文件路径及在邮件中显示的文件名。
	 */
	public static class Attachfile{

		/**
		 * Pairs a path on disk with the file name shown to the recipient; send uses fileName
		 * instead of the file's own name.
		 */
		public Attachfile(String filePath, String fileName){
			this.filePath = filePath;
			this.fileName = fileName;
		}
		
		private String filePath;
		private String fileName;
		
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	}
	
	
	/**
	 * Empty entry point; running it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		
	}
}
