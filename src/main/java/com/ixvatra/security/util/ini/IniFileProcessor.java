/*
 * Loads INI text from a file or a given string and cuts it into sections at each "[" that follows
 * a line break. The sections are kept as IniSection objects in file order, together with a
 * name-to-index map. Lookups go through findSectionByName to the section's key search. Edits add,
 * change or delete sections and keys in memory only, until saveFile writes everything back to the
 * same path. The map holds list positions, so it must be kept in step with the list.
 */
package com.ixvatra.security.util.ini;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IniFileProcessor {
	/**
	 * ini文件的路径
	 * */
	private String mFilePath;
	/**
	 * ini文件的内容
	 * */
	private String mFileString;
	/**
	 * 文件头的注释
	 * */	
	private String mFirstComments;
	/**
	 * 根据section名字检索Section的hash表
	 * */
	private HashMap<String,Integer> mSectionIndexMap;
	/**
	 * 所有section的数组
	 * */
	private List<IniSection> mSectionList = new ArrayList<IniSection>();
	
    /** 
     * 各种符号
     * */
    private final String SYMBOL_COMMENT = "#";
    private final String SYMBOL_EQUAL = "=";
    private final String SYMBOL_SQUARE_BRACE_L = "[";
    private final String SYMBOL_SQUARE_BRACE_R = "]";
    private final String SYMBOL_SPACE = " ";
		
	/**
	 * 
	 * ini文件处理类的构造函数，带路径
	 * @param :path,ini文件路径
	 * */
	public IniFileProcessor(String path){

			// The map is created before the empty-content return, so lookups on a missing or empty
			// file find nothing instead of failing; exceptions are printed, not thrown.
			try {
			
			mFilePath = path;
			mFileString = NormalFileProcesser.getStringFromFile(mFilePath);
			mSectionIndexMap = new HashMap<String, Integer>();
			if (mFileString == null || mFileString.length() == 0) {
				return;
			}
			processContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * ini文件处理类的构造函数，带路径和内容
	 * @param :path,ini文件路径
	 * @param :strContent,ini文件内容
	 * */
	public IniFileProcessor(String path,String strContent){

		try {
			mFilePath = path;
			mFileString = strContent;
			mSectionIndexMap = new HashMap<String, Integer>();
			if (mFileString == null || mFileString.length() == 0) {
				return;
			}
			processContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 
	 * 根据section名字和key获得配置项的值
	 * @param :sectionName:section名字
	 * @param :key:key的名字
	 * return :value
	 * 
	 * */
	public String getPropertyValue(String sectionName,String key,String defaultValue){
		IniSection section = findSectionByName(sectionName);
		if (section == null) {
			return defaultValue;
		}
		return section.getValueByKey(key, defaultValue);
	}
	
	/**
	 * Example: a stored " 42 " gives 42, while "4x", a missing key or a missing section gives def.
	 */
	public long getPropertyValue(String sectionName, String key, long def) {
		IniSection section = findSectionByName(sectionName);
		if (section == null) {
			return def;
		}
		String value = section.getValueByKey(key, null);
		if (value == null) {
			return def;
		}
		try {
			return Long.parseLong(value.trim());
		} catch(Exception ex) {
			
		}
		return def;
	}
	/**
	 * 
	 * 保存文件；无法写入时抛出 RuntimeException
	 * */
	public void saveFile(){
		StringBuffer buf = new StringBuffer();
		if (mFirstComments != null) {
			// Header comments come first, then each section trimmed and followed by one blank
			// line.
			buf.append(mFirstComments.trim() + "\r\n");
		}
		
		for (int i = 0; i < mSectionList.size(); i++) {
			buf.append(mSectionList.get(i).toString().trim() + "\r\n" + "\r\n");
		}
		NormalFileProcesser.setContentToFile(mFilePath, buf.toString());
	}
	/**
	 * 
	 * 根据section名字删除section
	 * param: Section名字
	 * */
	public void DelSection(String Section){
		if(Section==null||Section==""){
			
		}else{
			Integer index = mSectionIndexMap.get(Section);
			if(index==null){
				return;
			}
			// Removing shifts the later sections down by one, so the map is rebuilt from the list.
			mSectionList.remove(index.intValue());
			mSectionIndexMap.clear();
			for(Integer i = 0;i<mSectionList.size();i++){
			mSectionIndexMap.put(mSectionList.get(i).getSectionName(), i);
			}
		}

	}
	/**
	 * 
	 * 查找所有的section的名字
	 * return : 存有所用section名字的数组
	 * */
	public String[] findsectionName(){
		String sectionname[] = new String[mSectionList.size()];
		for(int i = 0;i<mSectionList.size();i++){
			sectionname[i] = mSectionList.get(i).getSectionName();
		}
		return sectionname;
	}

	/**
	 * 
	 * 根据section名字，key更新section
	 * param:sectionName,section名字
	 * param:key,key名字
	 * param:value,value值
	 * param:comments,注释
	 * */
	public void updatePropettyValue(String sectionName,
			String key,
			String value,
			String comments) {
		IniSection section = findSectionByName(sectionName);
		if (section == null) {
			// A missing section is created only for a non-empty value, so deleting from it does
			// nothing; an existing section still stores an empty value.
			if (value == null || value.length() == 0) {
				return;
			}
			StringBuffer buffer = new StringBuffer();
			if (comments != null) {
				buffer.append("#"+comments+"" + "\r\n");
			}
			buffer.append(key + " " + SYMBOL_EQUAL + " " + value + "\r\n");
			section = new IniSection(sectionName, buffer.toString());
			Integer index =  mSectionList.size();
			mSectionIndexMap.put(sectionName, index);
			mSectionList.add(section);
		} else {
			section.setProperty(key, value,comments);
		}
		System.out.println(section);
	}

	/**
	 * 
	 * 根据section名字,key删除配置项
	 * param：sectionName，section名字
	 * param:key，配置项key名字
	 * */
	public void delProperty(String sectionName, String key) {
		// A null value drops the key line and the comment lines right above it; a missing key
		// changes nothing.
		updatePropettyValue(sectionName, key, null, null);
	}
	
	protected IniSection findSectionByName(String seName){
		
		if(mSectionIndexMap.get(seName)==null){
			return null;
		}
		int index = mSectionIndexMap.get(seName).intValue();
		return mSectionList.get(index);
	}
	/**
	 * 处理单个section
	 * */
	private void processSigleSection(String cmdString){
		if(cmdString.length()==0){
			
			return;
		}
		// Only the first chunk can lack a leading "[", since each later chunk starts at a bracket
		// found by the split; that chunk becomes the header comments.
		int first = cmdString.indexOf(SYMBOL_SQUARE_BRACE_L);
		if(first!=0){
			mFirstComments = cmdString;
			return;
		}
		int second = cmdString.indexOf(SYMBOL_SQUARE_BRACE_R);
		if (second == -1) {
			//section 头缺少 ]：跳过这一段，后面的 section 照常读入
			return;
		}
		String setionName = cmdString.substring(first+1,second);
		String sectionContent=""; 
		// Skips "]" and a two-character CRLF. Example: "[a]\r\nk=v" has second 2, so content
		// starts at 5 as "k=v"; "[a]\r\n" has length 5, so content stays empty.
		if(second+3<cmdString.length()){
			sectionContent = cmdString.substring(second+3);
		}
		IniSection section = new IniSection(setionName,	sectionContent);
		Integer index =  mSectionList.size();
		// A repeated name keeps both sections in the list, but the map points to the later one.
		mSectionIndexMap.put(setionName, index);
		mSectionList.add(section);
	
	}
	/**
	 * 处理文件内容
	 * */
	private void processContent(){

		// Matches CRLFs, any whitespace, then "[", so m.end()-1 is the bracket and each chunk runs
		// from one bracket to the next. A "[" at offset 0 has no CRLF before it, so the first
		// chunk starts at 0.
		String regex = "(\r\n)+[\\s]*\\[";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mFileString);
        int firstIndex = 0;
        int secondIndex = 0;
        String result = null;
        while(m.find()){
            secondIndex = m.end()-1;
            result = mFileString.substring(firstIndex,secondIndex);
            processSigleSection(result);
            firstIndex = secondIndex;
        }
        // The text after the last match, or all of it when none matched, is the final chunk.
        result = mFileString.substring(secondIndex);
        processSigleSection(result);
	
	}
}
