/*
 * 模板页公共脚本：把服务器数据显示成文字和表格，点击时经 kpb://bridge 向原生发命令。
 * 模板调用 KB.start(初始数据, 配置, {sections: [[显示方式, 结果键, 标题, 附加, 小数位], ...], loading: 加载图})，
 * 显示方式是 renderers 的键；原生调用 KB.call(json)。
 */
var KB = function () {

    var STATUS_NAMES = {L: '交易中', S: '停牌', D: '退市', U: '未上市', C: '取消上市'};

    var CHARTS = [['分时', 'mline_1'], ['五日', 'mline_5'], ['日K', 'dline'], ['周K', 'wline'], ['月K', 'mline']];

    var MARKETS = [['cn', '沪深'], ['hk', '港股'], ['us', '美股']];

    var COMMAND_PREFIX = 'kpb://bridge/?a=';

    var options;            // 模板的 {sections, loading}
    var config = {};        // 原生给的 {color, refreshInterval}
    var query = '';         // 本页的数据查询（页首注释里的 JSON）
    var results = {};       // 查询结果，按结果键
    var noMoreMessages = false;

    var linkCommands = [];  // 页面上第 i 个链接的 [命令, 参数]

    var commandQueue = [];
    var queueTimer = 0;

    var titleShown;

    document.write('<style>'
        + 'body{font:14px sans-serif;margin:8px;color:#333}'
        + 'table{width:100%;border-collapse:collapse}'
        + 'td{padding:4px;border-bottom:1px solid #eee}'
        + 'a{color:#15c;text-decoration:none}'
        + '.r{color:#e33}'
        + '.g{color:#282}'
        + 'small{color:#999}'
        + '.big{font-size:20px}'
        + '.mc{padding:6px 0;border-bottom:1px solid #eee}'
        + '</style>');

    /** 解析 JSON 字符串，解析不了时把控制字符换成空格再试；不是字符串的原样返回。 */
    function parseJson(value) {
        if (typeof value != 'string') {
            return value;
        }
        try {
            return JSON.parse(value);
        } catch (e) {
            try {
                return JSON.parse(value.replace(/[\x00-\x1f]/g, ' '));
            } catch (e2) {
                return null;
            }
        }
    }

    // 连续跳转会互相取消，命令排队每 100ms 发一条
    function sendCommand(cmd, args, delay) {
        var command = {cmd: cmd, args: args || {}, delay: delay || 0};
        commandQueue.push(COMMAND_PREFIX + encodeURIComponent(JSON.stringify(command)));
        sendNextCommand();
    }

    function sendNextCommand() {
        if (queueTimer || !commandQueue.length) {
            return;
        }
        location.href = commandQueue.shift();
        queueTimer = setTimeout(function () {
            queueTimer = 0;
            sendNextCommand();
        }, 100);
    }

    function escapeHtml(value) {
        return String(value == null ? '' : value).replace(/[&<>"']/g, function (c) {
            return '&#' + c.charCodeAt(0) + ';';
        });
    }

    /** 保留 digits 位小数（默认 2 位），不是数字时为 "--"。 */
    function formatNumber(value, digits) {
        if (value == null || value === '' || isNaN(value)) {
            return '--';
        }
        return (+value).toFixed(digits == null ? 2 : digits);
    }

    function formatPercent(value) {
        return (value > 0 ? '+' : '') + formatNumber(value) + '%';
    }

    // color 为 0 时红涨绿跌，否则相反
    function colored(value, text) {
        value = +value;
        var className = '';
        if (value) {
            className = (value > 0) == !config.color ? 'r' : 'g';
        }
        return '<span class="' + className + '">' + text + '</span>';
    }

    /** 点击时向原生发 cmd 命令的链接。 */
    function link(text, cmd, args) {
        linkCommands.push([cmd, args]);
        return '<a href="#" onclick="return KB.go(' + (linkCommands.length - 1) + ')">' + escapeHtml(text) + '</a>';
    }

    function tableRow() {
        var row = '<tr>';
        for (var i = 0; i < arguments.length; i++) {
            row += '<td>' + arguments[i] + '</td>';
        }
        return row + '</tr>';
    }

    function twoDigits(number) {
        return (number < 10 ? '0' : '') + number;
    }

    /** 秒或毫秒的时间戳显示成“12月13日 09:30”，其他文字原样显示。 */
    function formatTime(time) {
        if (!/^\d{9,}$/.test(time)) {
            return escapeHtml(time);
        }
        var date = new Date(time > 1e11 ? +time : time * 1000);
        return (date.getMonth() + 1) + '月' + date.getDate() + '日 '
            + twoDigits(date.getHours()) + ':' + twoDigits(date.getMinutes());
    }

    /** 结果里的数组：结果本身，或其 list、news、data。 */
    function listOf(result) {
        if (!result) {
            return [];
        }
        if (Array.isArray(result)) {
            return result;
        }
        return listOf(result.list || result.news || result.data);
    }

    var renderers = {

        // 行情 {data:{代码:{name,last,...}}} 及图表入口，digits 为价格小数位
        quote: function (result, title, extra, digits) {
            var quotes = result && result.data || result || {};
            var html = '';
            for (var symbol in quotes) {
                var quote = quotes[symbol];
                if (!quote || typeof quote != 'object') {
                    continue;
                }
                var price = formatNumber(quote.last, digits) + ' ' + formatNumber(quote.diff, digits) + ' '
                    + formatPercent(quote.change);
                html += '<h3>' + escapeHtml(quote.name || symbol) + ' <small>' + escapeHtml(symbol) + '</small></h3>'
                    + '<p class="big">' + colored(quote.diff, price) + '</p>'
                    + '<table>'
                    + tableRow('今开', formatNumber(quote.open, digits), '昨收', formatNumber(quote.preclose, digits))
                    + tableRow('最高', formatNumber(quote.high, digits), '最低', formatNumber(quote.low, digits))
                    + tableRow('成交量', formatNumber((quote.vol || quote.volume) / 100, 0) + '手',
                        '状态', escapeHtml(STATUS_NAMES[quote.status] || quote.status))
                    + '</table>'
                    + '<p>时间 ' + formatTime(quote.time) + '</p>';
                var charts = CHARTS.map(function (chart) {
                    return link(chart[0], 'open_chart', {symbol: symbol, type: chart[1]});
                });
                html += '<p>' + charts.join(' | ') + '</p>';
            }
            return html;
        },

        // 市场状态 {cn:{status,desc}, hk:..., us:...}
        market: function (result) {
            var states = result || {};
            var texts = MARKETS.map(function (market) {
                var state = states[market[0]] || {};
                return market[1] + ' ' + escapeHtml(state.desc || state.status || '--');
            });
            return '<p>' + texts.join('　') + '</p>';
        },

        // 分时 {data:{date, list:[[时间,价格,...]]}}，只显示点数和最新一点
        mline: function (result) {
            var line = result && result.data || result || {};
            var points = line.list || [];
            var last = points[points.length - 1];
            var html = '<p>分时 ' + escapeHtml(line.date);
            if (last) {
                html += ' 共' + points.length + '点，最新 ' + String(last[0]).replace(/(\d\d)$/, ':$1')
                    + ' ' + formatNumber(last[1]);
            } else {
                html += ' 暂无数据';
            }
            return html + '</p>';
        },

        // 排行 {list:[{symbol,name,tpl,last,change}]}，viewAllCommand 为“查看全部”命令
        rank: function (result, title, viewAllCommand, digits) {
            var html = '<h3>' + escapeHtml(title);
            if (viewAllCommand) {
                html += ' <small>' + link('查看全部', viewAllCommand) + '</small>';
            }
            html += '</h3><table>';
            listOf(result).forEach(function (item) {
                var args = {symbol: item.symbol, name: item.name || '', tpl: item.tpl};
                var name = link(item.name || item.symbol, 'view-symbol', args)
                    + '<br><small>' + escapeHtml(item.symbol) + '</small>';
                html += tableRow(name, colored(item.change, formatNumber(item.last, digits)),
                    colored(item.change, formatPercent(item.change)));
            });
            return html + '</table>';
        },

        // 新闻，moreSymbol 为 view-more-news 的 symbol
        news: function (result, title, moreSymbol) {
            var html = '<h3>' + escapeHtml(title) + '</h3>';
            listOf(result).forEach(function (item) {
                var args = {url: item.url || '', hashid: item.hashid || '', title: item.title || ''};
                html += '<p>' + link(item.title, 'view-news', args)
                    + '<br><small>' + escapeHtml(item.source || item.src) + ' ' + formatTime(item.ptime) + '</small></p>';
            });
            return html + '<p>' + link('更多新闻', 'view-more-news', {symbol: moreSymbol}) + '</p>';
        },

        // 消息中心（消息数组），onePublisher 为真时是单个发布者的页面
        messages: function (result, title, onePublisher) {
            var messages = listOf(result);
            var html = '';
            if (messages[0]) {
                if (onePublisher) {
                    query = JSON.stringify({mc_list: ['mc', {pub: messages[0].publisher}]});
                } else {
                    sendCommand('save-mc-first', {first: String(messages[0].id)});
                }
            }
            messages.forEach(function (message) {
                var meta = message.meta || {};
                var body = meta.body;
                var publisher = onePublisher ? escapeHtml(message.publisher)
                    : link(message.publisher, 'view-mc-cells', {publisher: message.publisher});
                html += '<div class="mc"><b>' + publisher + '</b> <small>' + formatTime(meta.ptime)
                    + ' 来自' + escapeHtml(message.source) + '</small><br>';
                if (Array.isArray(body)) {
                    // 股票消息：每只股票当时和现在的行情
                    body.forEach(function (stock) {
                        var now = stock.quotes || {};
                        var then = stock.prequote || {};
                        var args = {symbol: stock.symbol, name: now.name || '', tpl: now.tpl};
                        html += link(now.name || stock.symbol, 'view-symbol', args)
                            + ' 当时 ' + formatNumber(then.last) + ' ' + colored(then.change, formatPercent(then.change))
                            + ' 现在 ' + formatNumber(now.last) + ' ' + colored(now.change, formatPercent(now.change))
                            + ' 净流入 ' + colored(now.netin, formatNumber(now.netin / 1e4)) + '万<br>';
                    });
                } else {
                    // 文字消息：去掉标签显示，其中的股票和网址另列为链接
                    body = String(body || '');
                    html += escapeHtml(body.replace(/<[^>]*>/g, ''));
                    var stockPattern = /data-data="([^|"]*)\|([^|"]*)\|?([^"]*)"/g;
                    var match;
                    while ((match = stockPattern.exec(body)) !== null) {
                        var args = {symbol: match[1], name: match[3], tpl: match[2]};
                        html += ' ' + link(match[3] || match[1], 'view-symbol', args);
                    }
                    var urlPattern = /href="(https?:[^"]+)"/g;
                    while ((match = urlPattern.exec(body)) !== null) {
                        html += ' ' + link('打开链接', 'open-url', {url: match[1]});
                    }
                }
                html += '</div>';
            });
            html += '<p id="more">';
            if (noMoreMessages) {
                html += '没有更多了';
            } else if (messages.length) {
                html += link('更多', 'request-more-mc', {last: String(messages[messages.length - 1].id)});
            } else {
                html += '暂无消息';
            }
            return html + '</p>';
        }
    };

    /** 存下回答 {data:{结果键:结果}}；append 时数组接在已有的后面。 */
    function store(answer, append) {
        if (!answer || !answer.data) {
            return;
        }
        for (var key in answer.data) {
            var value = answer.data[key];
            var old = results[key];
            if (append && Array.isArray(value) && Array.isArray(old)) {
                noMoreMessages = !value.length;
                value = old.concat(value);
            }
            results[key] = value;
        }
    }

    function draw() {
        linkCommands = [];
        var html = '';
        for (var i = 0; i < options.sections.length; i++) {
            var section = options.sections[i];
            html += renderers[section[0]](results[section[1]], section[2], section[3], section[4]);
        }
        document.getElementById('kb').innerHTML = html;
    }

    // requestData(true) 立即重发本页查询，requestData(false) 按刷新间隔延迟重发，间隔不大于 0 时不发
    function requestData(immediately) {
        var dataQuery = parseJson(query);
        if (!dataQuery) {
            return;
        }
        if (immediately) {
            sendCommand('data', dataQuery, 0);
            return;
        }
        var interval = config.refreshInterval == null ? 3000 : config.refreshInterval;
        if (interval > 0) {
            sendCommand('data', dataQuery, interval);
        }
    }

    return {

        start: function (initData, configJson, pageOptions) {
            var comments = document.createTreeWalker(document, NodeFilter.SHOW_COMMENT, null, false);
            // market/ 模板的原始数据在 text/plain 块里，原生把其中的 \" 改成了 \\"，这里还原
            if (initData && initData.tagName) {
                initData = initData.text.replace(/\\\\"/g, '\\"');
            }
            options = pageOptions;
            config = parseJson(configJson) || {};
            query = comments.nextNode() ? comments.currentNode.nodeValue.trim() : '';
            store(parseJson(initData));
            draw();
            sendCommand('load-finish');
            // 详情页：页头滚出后让原生标题栏显示名称
            if (options.sections[0][0] == 'quote') {
                window.onscroll = function () {
                    var shown = window.scrollY > 60;
                    if (shown !== titleShown) {
                        titleShown = shown;
                        sendCommand('scroll-change', {state: shown});
                    }
                };
            }
        },

        // 原生的命令：recall 重发查询；data、refreshData、appendData 带来新数据；init 重画
        call: function (json) {
            var command = parseJson(json) || {};
            var args = parseJson(command.args);
            var cmd = command.cmd;
            if (cmd == 'recall') {
                requestData(args);
                return;
            }
            if (cmd == 'refreshData') {
                noMoreMessages = false;
            }
            if (cmd == 'data' || cmd == 'refreshData' || cmd == 'appendData') {
                store(args, cmd == 'appendData');
            } else if (cmd != 'init') {
                return;
            }
            draw();
            // 延迟重发的回答到了就约下一次；立即重发的回答带 flag，不再另起一串。
            // 页面不显示时原生不转交回答，这一串就停了，再显示时原生发 recall 重新开始
            if (cmd == 'data' && !command.flag) {
                requestData(false);
            }
        },

        // 页面上第 index 个链接被点击
        go: function (index) {
            var command = linkCommands[index];
            var more = document.getElementById('more');
            if (command[0] == 'request-more-mc' && more) {
                more.innerHTML = '<img src="' + options.loading + '">';
            }
            sendCommand(command[0], command[1]);
            return false;
        }
    };
}();
