/* 模板页公共脚本：把服务器数据显示成文字和表格，点击时经 kpb://bridge 向原生发命令。
 模板：KB.start(初始数据, 配置, {s:[[类型,结果键,标题,附加,小数位]...], ld:加载图})；原生：KB.call(json)。 */
var KB=function(){
var S={d:{}},A=[],Q=[],T=0,ST={L:'交易中',S:'停牌',D:'退市',U:'未上市',C:'取消上市'};
document.write('<style>body{font:14px sans-serif;margin:8px;color:#333}table{width:100%;border-collapse:collapse}td{padding:4px;border-bottom:1px solid #eee}a{color:#15c;text-decoration:none}.r{color:#e33}.g{color:#282}small{color:#999}.big{font-size:20px}.mc{padding:6px 0;border-bottom:1px solid #eee}</style>');
function J(s){if(typeof s!='string')return s;try{return JSON.parse(s)}catch(e){try{return JSON.parse(s.replace(/[\x00-\x1f]/g,' '))}catch(e){return null}}}
// 连续跳转会互相取消，命令排队每 100ms 发一条
function send(c,g,d){Q.push('kpb://bridge/?a='+encodeURIComponent(JSON.stringify({cmd:c,args:g||{},delay:d||0})));pump()}
function pump(){if(T||!Q.length)return;location.href=Q.shift();T=setTimeout(function(){T=0;pump()},100)}
function h(s){return String(s==null?'':s).replace(/[&<>"']/g,function(c){return'&#'+c.charCodeAt(0)+';'})}
function n(v,k){return v==null||v===''||isNaN(v)?'--':(+v).toFixed(k==null?2:k)}
function pc(v){return(v>0?'+':'')+n(v)+'%'}
// color 为 0 时红涨绿跌，否则相反
function cl(v,t){v=+v;return'<span class="'+(v?(v>0)==!S.c.color?'r':'g':'')+'">'+t+'</span>'}
function a(t,c,g){A.push([c,g]);return'<a href="#" onclick="return KB.go('+(A.length-1)+')">'+h(t)+'</a>'}
function tr(){for(var x='<tr>',i=0;i<arguments.length;i++)x+='<td>'+arguments[i]+'</td>';return x+'</tr>'}
function p2(x){return(x<10?'0':'')+x}
function dt(s){if(!/^\d{9,}$/.test(s))return h(s);var d=new Date(s>1e11?+s:s*1000);return(d.getMonth()+1)+'月'+d.getDate()+'日 '+p2(d.getHours())+':'+p2(d.getMinutes())}
function arr(r){return!r?[]:Array.isArray(r)?r:arr(r.list||r.news||r.data)}
var R={
// 行情 {data:{代码:{name,last,...}}} 及图表入口
q:function(r,t,m,k){var o=r&&r.data||r||{},x='';for(var s in o){var q=o[s];if(!q||typeof q!='object')continue;
x+='<h3>'+h(q.name||s)+' <small>'+h(s)+'</small></h3><p class="big">'+cl(q.diff,n(q.last,k)+' '+n(q.diff,k)+' '+pc(q.change))+'</p><table>'+
tr('今开',n(q.open,k),'昨收',n(q.preclose,k))+tr('最高',n(q.high,k),'最低',n(q.low,k))+tr('成交量',n((q.vol||q.volume)/100,0)+'手','状态',h(ST[q.status]||q.status))+
'</table><p>时间 '+dt(q.time)+'</p><p>'+[['分时','mline_1'],['五日','mline_5'],['日K','dline'],['周K','wline'],['月K','mline']].map(function(c){return a(c[0],'open_chart',{symbol:s,type:c[1]})}).join(' | ')+'</p>'}
return x},
m:function(r){r=r||{};return'<p>'+[['cn','沪深'],['hk','港股'],['us','美股']].map(function(m){var s=r[m[0]]||{};return m[1]+' '+h(s.desc||s.status||'--')}).join('　')+'</p>'},
l:function(r){r=r&&r.data||r||{};var l=r.list||[],z=l[l.length-1];return'<p>分时 '+h(r.date)+(z?' 共'+l.length+'点，最新 '+String(z[0]).replace(/(\d\d)$/,':$1')+' '+n(z[1]):' 暂无数据')+'</p>'},
// 排行 {list:[{symbol,name,tpl,last,change}]}，m 为“查看全部”命令
r:function(r,t,m,k){var x='<h3>'+h(t)+(m?' <small>'+a('查看全部',m)+'</small>':'')+'</h3><table>';
arr(r).forEach(function(i){x+=tr(a(i.name||i.symbol,'view-symbol',{symbol:i.symbol,name:i.name||'',tpl:i.tpl})+'<br><small>'+h(i.symbol)+'</small>',cl(i.change,n(i.last,k)),cl(i.change,pc(i.change)))});return x+'</table>'},
// 新闻，m 为 view-more-news 的 symbol
n:function(r,t,m){var x='<h3>'+h(t)+'</h3>';arr(r).forEach(function(i){x+='<p>'+a(i.title,'view-news',{url:i.url||'',hashid:i.hashid||'',title:i.title||''})+'<br><small>'+h(i.source||i.src)+' '+dt(i.ptime)+'</small></p>'});
return x+'<p>'+a('更多新闻','view-more-news',{symbol:m})+'</p>'},
// 消息中心（消息数组），m 为真时是单个发布者的页面
c:function(r,t,m){var l=arr(r),x='';if(l[0]){if(m)S.q=JSON.stringify({mc_list:['mc',{pub:l[0].publisher}]});else send('save-mc-first',{first:String(l[0].id)})}
l.forEach(function(i){var e=i.meta||{},b=e.body;x+='<div class="mc"><b>'+(m?h(i.publisher):a(i.publisher,'view-mc-cells',{publisher:i.publisher}))+'</b> <small>'+dt(e.ptime)+' 来自'+h(i.source)+'</small><br>';
if(Array.isArray(b))b.forEach(function(s){var q=s.quotes||{},p=s.prequote||{};x+=a(q.name||s.symbol,'view-symbol',{symbol:s.symbol,name:q.name||'',tpl:q.tpl})+' 当时 '+n(p.last)+' '+cl(p.change,pc(p.change))+' 现在 '+n(q.last)+' '+cl(q.change,pc(q.change))+' 净流入 '+cl(q.netin,n(q.netin/1e4))+'万<br>'});
else{b=String(b||'');x+=h(b.replace(/<[^>]*>/g,''));
b.replace(/data-data="([^|"]*)\|([^|"]*)\|?([^"]*)"/g,function(z,s,p,c){x+=' '+a(c||s,'view-symbol',{symbol:s,name:c,tpl:p})});
b.replace(/href="(https?:[^"]+)"/g,function(z,u){x+=' '+a('打开链接','open-url',{url:u})})}
x+='</div>'});
return x+'<p id="more">'+(S.end?'没有更多了':l.length?a('更多','request-more-mc',{last:String(l[l.length-1].id)}):'暂无消息')+'</p>'}};
function put(e,p){if(e&&e.data)for(var k in e.data){var v=e.data[k],o=S.d[k];if(p&&Array.isArray(v)&&Array.isArray(o)){S.end=!v.length;v=o.concat(v)}S.d[k]=v}}
function draw(){A=[];for(var x='',i=0,s;s=S.o.s[i];i++)x+=R[s[0]](S.d[s[1]],s[2],s[3],s[4]);document.getElementById('kb').innerHTML=x}
// recall(true) 立即重发本页查询，recall(false) 按刷新间隔延迟重发
function recall(f){var q=J(S.q);if(q)send('data',q,f?0:S.c.refreshInterval||3000)}
return{
start:function(i,c,o){var w=document.createTreeWalker(document,128,null,false),y;
// market/ 模板的原始数据在 text/plain 块里，原生把其中的 \" 改成了 \\"，这里还原
if(i&&i.tagName)i=i.text.replace(/\\\\"/g,'\\"');
S.o=o;S.c=J(c)||{};S.q=w.nextNode()?w.currentNode.nodeValue.trim():'';put(J(i));draw();send('load-finish');
// 详情页：页头滚出后让原生标题栏显示名称
if(o.s[0][0]=='q')onscroll=function(){var v=scrollY>60;if(v!==y){y=v;send('scroll-change',{state:v})}}},
call:function(s){var j=J(s)||{},g=J(j.args),c=j.cmd;if(c=='recall')return recall(g);
if(c=='refreshData')S.end=0;if(c=='data'||c=='refreshData'||c=='appendData')put(g,c=='appendData');else if(c!='init')return;draw()},
go:function(i){var c=A[i],m=document.getElementById('more');if(c[0]=='request-more-mc'&&m)m.innerHTML='<img src="'+S.o.ld+'">';send(c[0],c[1]);return false}}
}();
