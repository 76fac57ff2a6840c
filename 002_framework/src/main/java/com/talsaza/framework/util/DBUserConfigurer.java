/*
 * A console tool for viewing and editing database password entries in a properties file. The main
 * loop reads command tokens and hands the same Scanner to check, add or update, which read further
 * tokens as input. Each command scans the file line by line for lines that begin with
 * "<key>.c3p0.password". Passwords are stored Base64-encoded. Add and update rebuild the whole
 * file in a buffer and rewrite it through write.
 */
package com.talsaza.framework.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.apache.shiro.codec.Base64;

public class DBUserConfigurer {

	/**
	 * Relative path, so it is resolved against the process working directory, not the class path.
	 */
	public static final String dbConfigPath = "../classes/frameworkConfig.properties";
	
	public static void showHelpInfo(){
		System.out.println("-help 查看命令帮助信息；");
		System.out.println("-check 查看数据库配置的密码");
		System.out.println("-add 添加数据库密码配置");
		System.out.println("-update 更新数据库配置的密码");
		System.out.println("-quit 退出。");
	}
	
	/**
	 * Returns true on the first line that starts with "name.c3p0.", so any c3p0 property of that
	 * database counts, not only the password. A missing or unreadable file prints a stack trace
	 * and yields false.
	 */
	public static boolean dbExist(String dbname){
		String dbKey=dbname+".c3p0.";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(dbConfigPath));
			String str = null;
			try {
				while( (str = br.readLine()) != null ){
					if (str.startsWith(dbKey)){
						return true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally{
			if (br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	public static void check(Scanner sc){
		System.out.println("请输入待查询的数据库key(例：db1.c3p0.password的key为db1)：");
		// Scanner.next reads one whitespace-delimited token, so keys and passwords entered here
		// cannot contain spaces.
		String dbname = sc.next();
		String pwdKey = dbname+".c3p0.password";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(dbConfigPath));
			String str = null;
			boolean flagPassword = false;
			try {		
				while( (str = br.readLine()) != null ){
					if (str.startsWith(pwdKey)){
						// Skips the key and the one character after it, so "=" must follow the key
						// directly; for "db1.c3p0.password=X" the 17-character key plus 1 leaves
						// X.
						String password = str.substring(pwdKey.length()+1,str.length());
						System.out.println("密码： " + Base64.decodeToString(password));
						flagPassword = true;
					} 
					// Stops at the first matching line, so later duplicates are never shown.
					if (flagPassword){
						break;
					}
				}
				if(!flagPassword) {
					System.out.println(pwdKey+"未配置！");
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally{
			if (br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void add(Scanner sc){
		System.out.println("请输入数据库key(例：db1.c3p0.password的key为db1)：");
		String dbname = sc.next();
		String pwdKey = dbname+".c3p0.password";
		BufferedReader br = null;
		// Collects every existing line so the whole file can be written back.
		StringBuffer buf = new StringBuffer();
		try {
			br = new BufferedReader(new FileReader(dbConfigPath));
			String str = null;
			boolean flagPassword = false;
			try {
				while( (str = br.readLine()) != null ){
					if (str.startsWith(pwdKey)){
						System.out.println(pwdKey+"已经存在！");
						flagPassword = true;
					}
					// Existing lines are copied unchanged even when the key already exists, so
					// nothing is overwritten.
					buf.append(str);
					buf.append(System.getProperty("line.separator"));
				}
				if(!flagPassword){
					System.out.println("请输入密码：");
					String password = sc.next();
					str = pwdKey+"="+ Base64.encodeToString(password.getBytes());
					buf.append(str);
					buf.append(System.getProperty("line.separator"));
				}
				// Rewrites the file even when nothing was added; every line ends with the platform
				// separator afterwards.
				write(buf.toString());
				if(!flagPassword){
					System.out.println(pwdKey+"添加成功！");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally{
			if (br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void update(Scanner sc){
		System.out.println("请输入数据库key(例：db1.c3p0.password的key为db1)：");
		String dbname = sc.next();
		String pwdKey = dbname+".c3p0.password";
		// Only requires some "name.c3p0." line; if the password line itself is absent, it is
		// appended below.
		if (!dbExist(dbname)){
			System.out.println(pwdKey+"不存在！");
			return;
		}
		
		System.out.println("请输入新密码：");
		String password = sc.next();
		
		BufferedReader br = null;
		StringBuffer buf = new StringBuffer();
		try {
			br = new BufferedReader(new FileReader(dbConfigPath));
			String str = null;
			boolean flagPassword = false;
			try {
				while( (str = br.readLine()) != null ){
					if (str.startsWith(pwdKey)){
						// The first part equals pwdKey, so the key is kept and only the value
						// after "=" is replaced.
						str = str.substring(0,pwdKey.length())+"="+ Base64.encodeToString(password.getBytes());
						flagPassword=true;
					}
					
					//拼接
					buf.append(str);
					buf.append(System.getProperty("line.separator"));
				}
				
				if(!flagPassword){
					str = pwdKey+"="+ Base64.encodeToString(password.getBytes());
					buf.append(str);
					buf.append(System.getProperty("line.separator"));
				}
				write(buf.toString());
				// Reports success whenever write returns without throwing.
				System.out.println(pwdKey+"更新成功！");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally{
			if (br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * FileWriter truncates the file before writing, so a failed write can leave it empty. The
	 * IOException reaches the caller, which prints it.
	 */
	public static void write(String content) throws IOException {
		BufferedWriter bw = null;
		try { 
			bw = new BufferedWriter(new FileWriter(dbConfigPath)); 
			bw.write(content); 
		} finally { 
			//关闭文件，写入失败时异常交给调用方 
			if (bw != null) {
				bw.close();
			} 
		}
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		
		System.out.println("******欢迎使数据库用户配置工具,输入'-help'可以查看帮助信息******");
		String order = "";
		Scanner sc = new Scanner(System.in);
		// Each iteration reads one command token; "-quit" falls through the switch and ends the
		// loop through this condition.
		while (!"-quit".equals(order)) {
			System.out.print("请输入命令：");
			order = sc.next();
			switch (order) {
			case "-help":
				showHelpInfo();
				break;
			case "-check":
				check(sc);
				break;
			case "-add":
				add(sc);
				break;
			case "-update":
				update(sc);
				break;
			case "-quit":
				break;
			default:
				System.out.println("命令无效！" + "输入'-help'可以查看帮助信息");
			}

		}
		System.out.println("GoodBye");
		sc.close();
	}

}
