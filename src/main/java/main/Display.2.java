/*
 * Holds the state of a Canvas that also runs as a Runnable: two byte tables, a dialogue script, a
 * message array, a grid and a counter. The script has 36 segments, and each sentence is a
 * two-string pair whose first element is a speaker number stored as text with String.valueOf. It
 * must be parsed back to an int before it can index anything. The numbers map consistently to the
 * name prefix in each line: 0 赵云, 1 诸葛亮, 2 夏侯惇, 3 典韦, 4 周瑜, 5 孙尚香. The segments come in groups of
 * three for each pairing of generals, at indices 3k, 3k+1 and 3k+2: an opening exchange, then two
 * closing lines for the two outcomes. For example, 典韦 against 赵云 sits at 3, 4 and 5.
 */
package main;

import javax.microedition.lcdui.Canvas;

/***************************************************************************************
 * 主要负责游戏的整体显示和逻辑控制  *
 ***************************************************************************************
 */


public final class Display extends Canvas implements Runnable {

	/**
	 * Six entries at indices 0–5, where indices 3, 4 and 5 all hold the same value, so any of
	 * those three gives an identical result.
	 */
	private byte[] effectIds = {24, 25, 22, 33, 33, 33};

	/** 对话：每段由若干句组成，每句为 {说话人编号, 台词} */
	String [][][] dialogue = {
			{
				{String.valueOf(2), "夏侯惇：前方便是常山赵子龙？与将军交战，真乃一大幸事。"}
				,{String.valueOf(0), "赵云：夏侯将军威名早有耳闻，只可惜你我道不相同。"}
			}
			,{
				{String.valueOf(0), "赵云：我敬重将军英雄气概，还望早降，弃暗投明，归顺大汉！"}
			}
			,{	
				{String.valueOf(2), "夏侯惇：击败赵云，灭刘备指日可待！"}
			}
			,{
				{String.valueOf(3), "典韦：前方既是赵子龙么？今日能与此等猛将大战一场，真是痛快！"}
				,{String.valueOf(0),"赵云：典将军果然非同凡人，就在此险关之间决战胜负吧！"}
			}
			,	
			{
				{String.valueOf(3), "典韦：常山赵子龙果然非同小可，今日一战虽是败了，但真个打的畅快！"}
			}
			,{
				{String.valueOf(3),"典韦：常山赵子龙难道不过此等角色，甚不尽兴！"}
			}
			,{
				{String.valueOf(5),"孙尚香：听闻赵将军一世英才，今天小女子就前来讨教讨教，赵将军，承让了！"}
				,{String.valueOf(0),"赵云：久闻孙家有女，武艺高超，不输男人，如今看来果然如此！"}
			}
			,{
				{String.valueOf(5),"孙尚香：还是输了么，心有不甘啊！"}
				,{String.valueOf(0),"赵云：姑娘乃女中豪杰，在下佩服，还望姑娘回去劝降令兄，回心转意，效忠大汉。"}
			}
			,{
				{String.valueOf(5),"孙尚香：堂堂赵子龙，也会败在我一届小女子手下，真是贻笑大方了！"}
			}
			,{
				{String.valueOf(0),"赵云：对面可是东吴大都督周公瑾？果然是雄姿英发，气宇不凡！"}
				,{String.valueOf(4),"周瑜：久闻常山赵子龙枪法天下无敌，今日我便讨教讨教！"}
			}
			,{
				{String.valueOf(4), "周瑜：赵子龙果然当世英雄。"}
				,{String.valueOf(0), "赵云：还望大都督能回心转意，归顺我主，共谋复兴大业。"}
			}
			,{
				{String.valueOf(4), "周瑜：既然赵云已败我东吴，蜀中已无我东吴所畏之人了。"}
			}
			,{
				{String.valueOf(3), "典韦：东吴已经帐下无人，怎对面是一女子，你且速回，我不与你计较。"}
				,{String.valueOf(5), "孙尚香：人称典韦勇猛异于常人，我看不过一介莽夫，今日小女子便于你较量一番！"}
			}
			,{
				{String.valueOf(5), "孙尚香：典将军如此轻视我等小女子，今日一败不知感想如何啊？"}
			}
			,{
				{String.valueOf(3), "典韦：一介女子也妄想战场之上逞英雄，东吴之人真是可笑之极！"}
			}
			,{
				{String.valueOf(5), "孙尚香：久闻夏侯将军威名，今日得见，果然气度不凡！"}
				,{String.valueOf(2), "夏侯惇：战场之上，刀剑无情，姑娘见谅了！"}
			}
			,{
				{String.valueOf(5), "孙尚香：将军今日败北，莫非有意让我？"}
			}
			,{
				{String.valueOf(2), "夏侯惇：东吴难道已无人可派么，竟让一女子阵前送死！"}
			}			
			,{
				{String.valueOf(2), "夏侯惇：我家主公念都督一代英才，还望早降，共谋大事！"}
				,{String.valueOf(4), "周瑜：我怎能与此等奸贼为伍？大将军不必多言！"}
			}
			,{
				{String.valueOf(4), "周瑜：夏侯惇尚且如此，曹军能奈我何！"}
			}
			,{
				{String.valueOf(2), "夏侯惇：东吴周公瑾已然败我，统一天下，指日可待！"}
			}			
			,{
				{String.valueOf(3), "典韦：阵前乃东吴周公瑾？今日我必将你生擒！"}
				,{String.valueOf(4), "周瑜：典将军莫要夸海口，先较量一番再说！"}
			}
			,{
				{String.valueOf(4), "周瑜：典韦尚且如此，曹军能奈我何！"}
			}
			,{
				{String.valueOf(3), "典韦：周公瑾只有这般实力么？今日之战甚不尽兴！"}
			}			
			,{
				{String.valueOf(4), "周瑜：卧龙先生，今日终于是你我分出伯仲的时候了！"}
				,{String.valueOf(1), "诸葛亮：与大都督一绝高下，亮也是三生有幸。"}
			}
			,{
				{String.valueOf(1), "诸葛亮：大都督承让了！"}
				,{String.valueOf(4), "周瑜：既生瑜，何生亮！"}
			}
			,{
				{String.valueOf(4), "周瑜：击败诸葛亮，此生无憾！"}
			}
			,{
				{String.valueOf(5), "孙尚香：都说卧龙先生派兵布阵入神，我便要破一破你的阵法！"}
				,{String.valueOf(1), "诸葛亮：孙家姑娘果然奇女子，今日得见果然不凡！"}
			}
			,{
				{String.valueOf(1), "诸葛亮：望姑娘回心转意，劝降令兄，效忠我主。"}
			}
			,{
				{String.valueOf(5), "孙尚香：卧龙先生不过如此，拔掉西蜀也亦非难事了！"}
			}
			,{
				{String.valueOf(3), "典韦：诸葛孔明，我劝还是早降！莫要我将你生擒，丢了颜面！"}
				,{String.valueOf(1), "诸葛亮：典将军何不尝试一番，看看能否破我阵法？"}
			}
			,{
				{String.valueOf(1), "诸葛亮：将军只靠勇猛，想破我阵法还是徒劳！"}
			}
			,{
				{String.valueOf(3), "典韦：先生阵法果然不凡！今日打的甚是尽兴！"}
				,{String.valueOf(1), "诸葛亮：我军大势已去了，我愧对主公。"}
			}
			,{
				{String.valueOf(2), "夏侯惇：先生雄才大略，何不早降我主，共谋大业！"}
				,{String.valueOf(1), "诸葛亮：我主乃汉室正统，怎可弃明投暗！"}
			}
			,{
				{String.valueOf(1), "诸葛亮：曹操乃当世奸雄，还望大将军自重。"}
			}
			,{
				{String.valueOf(2), "夏侯惇：诸葛孔明已被我击败，西蜀可破了！"}
			}};

	/**
	 * Five entries, so any index used on it must stay in 0–4.
	 */
	protected byte[] frameDelays = { 23, 24, 25, 27, 26 };

	/**
	 * Stays null until something assigns it, so readers must check for null before taking its
	 * length or indexing it.
	 */
	private String[] messages = null;

	/**
	 * Also starts null, with neither row count nor row lengths fixed until it is assigned.
	 */
	int[][] gridData = null;

	/**
	 * Starts at zero on every new instance.
	 */
	int counter = 0;
}
