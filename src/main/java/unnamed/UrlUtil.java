/*
 * Classifies a URL by its scheme and builds an absolute URL from a relative one. detectScheme
 * reads the first characters case-insensitively and returns a scheme code. resolveUrl takes that
 * code; for codes 0, 1 and 5 it either returns the URL as it is or joins a relative one to a base,
 * using baseUrl when no base is given.
 */
package unnamed;

public class UrlUtil {
	/**
	 * Base used when none is given, and the result of resolveUrl when it throws.
	 */
	private static String baseUrl="portal.example";
	// 0: none, 1: http, 2: wtai, 3: mailto, 4: javascript, 5: https
    public static short detectScheme(String url) {  
    	short type=0;
        String url2=url.trim();
        char[] chars=url2.toCharArray();
        int i=0;
        switch(chars[i]) {  
        case 'h':  
        case 'H':  
            i++;
            switch(chars[i]) {  
            case 't':  
            case 'T':  
                i++;
                switch(chars[i]) {  
                case 't':  
                case 'T':  
                    i++;
                    switch(chars[i]) {  
                    case 'p':  
                    case 'P':  
                    	i++;
                    	// The character after "http" decides between 5 and 1.
                    	switch(chars[i]) {  
                    	case 's':  
                    	case 'S':  
                    		type=5;
                    		break;
                    	default:
                    		type=1;
                    		break;
                    	}
                    	break;
                    }  
                    break;  
                }  
                break;  
            }  
            break;  
        case 'w':  
        case 'W':  
        	i++;
        	switch(chars[i]) {  
        	case 't':  
        	case 'T':  
        		i++;
        		switch(chars[i]) {  
                case 'a':  
                case 'A':  
                	i++;
                	switch(chars[i]) {  
                	case 'i':  
                	case 'I':  
                		type=2;
                		break;
                	}
                	break;
        		}
        		break;
        	}
        	break;
        case 'm':  
        case 'M':  
        	i++;
        	switch(chars[i]) {  
        	case 'a':  
        	case 'A':  
        		i++;
        		switch(chars[i]) {  
                case 'i':  
                case 'I':  
                	i++;
                	switch(chars[i]) {  
                	case 'l':  
                	case 'L':  
                		i++;
                		switch(chars[i]) {  
                		case 't':  
                		case 'T':  
                			i++;
                			switch(chars[i]) {  
                			case 'o':  
                			case 'O':  
                				type=3;
                				break;
                			}
                			break;
                		}
                		break;
                	}
                	break;
        		}
        		break;
        	}
        	break;
        case 'j':
        case 'J':
        	i++;
        	switch(chars[i]) {  
        	case 'a':  
        	case 'A':  
        		i++;
        		switch(chars[i]) {  
        		case 'v':  
        		case 'V':  
        			i++;
        			switch(chars[i]) {  
        			case 'a':  
        			case 'A':  
        				i++;
        				switch(chars[i]) {  
        				case 's':  
        				case 'S':  
        					i++;
        					switch(chars[i]) {  
        					case 'c':  
        					case 'C':  
        						i++;
        						switch(chars[i]) {  
        						case 'r':  
        						case 'R':  
        							i++;
        							switch(chars[i]) {  
        							case 'i':  
        							case 'I':  
        								i++;
        								switch(chars[i]) {  
        								case 'p':  
        								case 'P':  
        									i++;
        									switch(chars[i]) {  
        									case 't':  
        									case 'T':  
        										type=4;
        										break;
        									}
        									break;
        								}
        								break;
        							}
        							break;
        						}
        						break;
        					}
        					break;
        				}
        				break;
        			}
        			break;
        		}
        		break;
        	}
        	break;

        }  
        return type;
    } 
	/**
	 * Codes other than 0, 1 and 5 return the url untouched; a null or empty url returns null, and
	 * an all-whitespace url is returned unchanged.
	 */
	public static String resolveUrl(String url,short type,String base){
		short fType=type;
		try{
			switch(fType){
			case 0:
			case 1:
			case 5:
				break;
			default:
				return url;
			}
		int baseType=0;
		int len=0;
		int idx=0;
		int leadingSlashes=0;
		int level=0;
		int cmp=0;
		String str=null;
		String str2=null;
		String curUrl=null;
			if(url==null||url.length()<=0){
				return null;
			}
			String rawUrl=url;
			url=url.trim();//解码是否要删除末尾的空白字符？？？
			if(url==null||url.length()<=0){
				return rawUrl;
			}
			// Any query on the base is dropped, e.g. "a.com/x/y?z=1" becomes "a.com/x/y"; a '?' at
			// index 0 is kept.
			if(base!=null&&base.length()>0){
				base=base.trim();
				if(base==null||base.length()<=0){
					return rawUrl;
				}
				idx = base.indexOf('?');
				if (idx > 0){
					base = base.substring(0, idx);
				}
			}else{
				base=baseUrl;
			}
			switch(fType){
			case 0:
				baseType=0;
				break;
			case 1:
			case 5:
				baseType=1;
				break;
			}
			// Codes 1 and 5 are already absolute and are returned trimmed.
			if(baseType!=0){
				return url;
			}else{
				// A base starting with "http" in any case has its slash searches start at index 8,
				// past the scheme part.
				str2=base.substring(0,4);
				cmp=str2.toLowerCase().compareTo("http");
				if(cmp==0){
					len=8;
				}else{
					len=0;
				}
				if(len>0){
					idx=base.indexOf('/',len);
				}else{
					idx=base.indexOf('/',0);
				}
				if(idx<=0){
					idx=base.length();
				}
				// baseType is reused as the position of the last slash, the end of the base's
				// directory; a slash inside the scheme part makes it the whole base.
				baseType=base.lastIndexOf('/');
				if(baseType<len){
					baseType=base.length();
				}
				// A url starting with '/' joins the host, one starting with anything else but '.'
				// joins the base directory, and one starting with '.' climbs one directory per
				// "../".
				if(url.length()>0&&url.charAt(0)=='/'){
					str=base.substring(0,idx);
				}else if(url.length()>0&&url.charAt(0)!='.'){
					str=base.substring(0,baseType);
				}else{
					// strip leading "../" segments, counting them
					level=-1;
					cmp=0;
					// Counts and strips leading "../" prefixes; a url of three characters or fewer
					// stops the loop, so "../" alone is left as it is.
					while(cmp==0){
						level++;
						if(url.length()>3){
							str2=url.substring(0,3);
							cmp=str2.compareTo("../");
							if(cmp==0){
								url=url.substring(3,url.length());
							}
						}else{
							cmp=-1;
						}
					}
				str=base.substring(0,baseType);
				while(level-->0){
					baseType=str.lastIndexOf('/');
					if(baseType>0){
						str=str.substring(0,baseType);
					}
				}
				}
				// Joins with exactly one slash between the parts: adds one when neither side has
				// it and drops one when both do.
				if(url.charAt(0)!='/'&&str.charAt(str.length()-1)!='/'){
					curUrl=str+'/'+url;
				}else if(url.charAt(0)=='/'&&str.charAt(str.length()-1)=='/'){
					curUrl=str+url.substring(1,url.length());
				}else{
					curUrl=str+url;
				}
			}
			return curUrl;
		}catch(Exception ex){
			ex.printStackTrace();
			return baseUrl;
		}
	}
}
